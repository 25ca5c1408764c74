/*
 * Draws a black banner with a ticket image on the left and two text lines that take turns in view.
 * Each cycle rests for 5000 ms and then, over 600 ms, slides both lines up by the view's height;
 * the line that slid in becomes the resting one for the next cycle. While animating, each onDraw
 * posts another redraw 10 ms later on a handler shared by all banners; startAnimating and
 * stopAnimating start and end that loop. Text layouts are built in onSizeChanged, so drawing needs
 * a nonzero size first. A tap starts the ticket purchase through MainHallActivity.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

public class SyvaVexBanner extends View {
	private String topLine;
	private String bottomLine;

	private StaticLayout topLayout;
	private StaticLayout bottomLayout;

	private Paint backgroundPaint;
	private TextPaint textPaint;
	private Drawable ticket;

	private Rect backgroundRect;
	
	private static final long ANIMATION_DURATION = 600L;
	/**
	 * One cycle is 5600 ms: 5000 at rest, then 600 sliding.
	 */
	private static final long CYCLE_DURATION = 5000L + ANIMATION_DURATION;

	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	private long animationStartTime;
	/**
	 * Static, so every banner shares the handler made by the first one; it runs on the main
	 * looper, so invalidate is called on the UI thread.
	 */
	private static Handler handler;
	private boolean animating;

	public SyvaVexBanner(Context context) {
		this(context, null);
	}

	public SyvaVexBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is set up, and the other drawing methods return early too.
		if (isInEditMode())
			return;

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}

		ticket = getResources().getDrawable(R.drawable.banner_ticket);
		// The ticket is drawn at the top-left at its own size and is not scaled to the view.
		ticket.setBounds(0, 0, ticket.getIntrinsicWidth(),
				ticket.getIntrinsicHeight());

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getResources().getColor(
				android.R.color.black));

		textPaint = new TextPaint();
		textPaint.setColor(getResources().getColor(android.R.color.white));
		textPaint.setTextSize(DIPConvertor.dptopx(18));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);

		topLine = getResources().getString(R.string.buy_tickets_banner_first_line);
		bottomLine = getResources().getString(R.string.buy_tickets_banner_second_line);

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainHallActivity.buyTickets(getContext());
			}
		});
	}
	
	/**
	 * An even count of finished cycles puts the top line in view at rest.
	 */
	private boolean isEven(long value) {
		return value % 2 == 0;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		if (isInEditMode())
			return;

		if (width == 0 || height == 0)
			return;

		// Text width leaves room for the ticket plus 16dp: 8dp of gap before the text, as placed
		// in onDraw, and 8dp after it. The layouts are rebuilt on every size change.
		int textWidth = width - ticket.getIntrinsicWidth()
				- DIPConvertor.dptopx(16);

		backgroundRect = new Rect(0, 0, width, height);

		topLayout = new StaticLayout(topLine, textPaint, textWidth,
				Layout.Alignment.ALIGN_CENTER, 1, 0, false);

		bottomLayout = new StaticLayout(bottomLine, textPaint, textWidth,
				Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (isInEditMode())
			return;

		if (width == 0 || height == 0)
			return;

		// Background
		canvas.drawRect(backgroundRect, backgroundPaint);
		// Ticket
		ticket.draw(canvas);

		long currentTimeMillis = System.currentTimeMillis();
		// Example: 12000 ms after start gives 12000 / 5600 = 2 finished cycles (even, so the top
		// line is in view) and 12000 % 5600 = 800 ms into the current cycle, still at rest.
		long elapsedCycles = (currentTimeMillis - animationStartTime) / CYCLE_DURATION;

		boolean fromAboveToBelowMode = isEven(elapsedCycles);
		
		long elapsed = (currentTimeMillis - animationStartTime) % CYCLE_DURATION;
		
		int dY = 0;
		// Only the last 600 ms of a cycle move the text: at 5300 ms, progress = (5300 - 5000) /
		// 600 = 0.5, so dY = -height / 2.
		if (elapsed > (CYCLE_DURATION - ANIMATION_DURATION)) {
			float progress = ((float) (elapsed - (CYCLE_DURATION - ANIMATION_DURATION))) / ANIMATION_DURATION;
			dY = -Math.round(height * progress);
		}
		
		// Draw first line
		canvas.save();
		// In even cycles the top line rests at 0 and the bottom line waits one height below the
		// view; sliding brings the bottom line in. Odd cycles swap the offsets, so the line that
		// just slid in starts the next cycle in view. Each line is centred vertically within its
		// band.
		canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8),
				(fromAboveToBelowMode ? 0 : height) + (height - topLayout.getHeight()) / 2 + dY);
		topLayout.draw(canvas);
		canvas.restore();

		// Draw second line
		canvas.save();
		canvas.translate(ticket.getIntrinsicWidth() + DIPConvertor.dptopx(8),
				(fromAboveToBelowMode ? height : 0) + (height - bottomLayout.getHeight()) / 2 + dY);
		bottomLayout.draw(canvas);
		canvas.restore();

		// Each frame schedules the next, so the loop runs only while animating is set;
		// stopAnimating also removes the pending tick.
		if (animating)
			handler.postDelayed(tickRunnable, 10);
	}
	
	public void startAnimating() {
		if (animating)
			return;
		
		animating = true;
		// The clock is reset on start, so a restarted banner begins at rest with the top line in
		// view.
		animationStartTime = System.currentTimeMillis();
		handler.post(tickRunnable);
	}
	
	public void stopAnimating() {
		if (!animating)
			return;
		
		animating = false;
		handler.removeCallbacks(tickRunnable);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		// Asks for at least 300dp by 40dp.
		return DIPConvertor.dptopx(300);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return DIPConvertor.dptopx(40);
	}
}
