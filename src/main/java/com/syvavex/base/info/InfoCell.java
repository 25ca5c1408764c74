/*
 * Shows one ArcadeTournamentInfo as a card with a title, start time, entry fee, the player's place
 * and an optional prize. The child TextViews are looked up once in onFinishInflate, so setInfo
 * works only after inflation. Each "label: value" line goes through higlightValue, which colours
 * and bolds only the value: green for the fee and a known place, red for an unknown place and for
 * the prize.
 */
package com.syvavex.base.info;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;

public class InfoCell extends LinearLayout {
	
	private static final int HIGHLIGHT_RED = 0xFFFF0000;
	private static final int HIGHLIGHT_GREEN = 0xFF4E5F2C;

	private TextView titleLabel, dateView, entryFeeLabel, yourPlaceView, yourPrizeView;
	
	public InfoCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleLabel = (TextView) findViewById(R.id.titleLabel);
		dateView = (TextView) findViewById(R.id.dateView);
		entryFeeLabel = (TextView) findViewById(R.id.entryFeeLabel);
		yourPlaceView = (TextView) findViewById(R.id.yourPlaceLabel);
		yourPrizeView = (TextView) findViewById(R.id.yourPrizeLabel);
	}
	
	
	/**
	 * Styling starts just past the last ": " and runs to the end. Every caller here builds label,
	 * ": ", value, so only the value is styled.
	 */
	private SpannableStringBuilder higlightValue(String text, int color) {
		int i = text.lastIndexOf(": ");
		i += 2;
		
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		ssb.setSpan(new ForegroundColorSpan(color), i, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), i, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	
	
	public void setInfo(ArcadeTournamentInfo tInfo) {
		titleLabel.setText(tInfo.tournamentType + " " + tInfo.gameName + " " + getContext().getString(R.string.tournament) + " #" + tInfo.tournamentId);
		dateView.setText(tInfo.startTime);
		entryFeeLabel.setText(higlightValue(getContext().getString(R.string.arcade_entry_fee) + ": " + tInfo.entryFee, HIGHLIGHT_GREEN));
		
		// Place 0 is what ArcadeTournamentInfo stores when the JSON had no usable Place.
		if (tInfo.place == 0) {
			yourPlaceView.setText(higlightValue(getContext().getString(R.string.arcade_your_place) + ": " + getContext().getString(R.string.unknown), HIGHLIGHT_RED));
		} else {
			// For place 3 and playersCount "10" this shows "…: 3/10". If playersCount is not an
			// integer it falls back to "…: 3".
			try {
				int playersCount = Integer.parseInt(tInfo.playersCount);
				yourPlaceView.setText(higlightValue(getContext().getString(R.string.arcade_your_place) + ": " + tInfo.place + "/" + playersCount, HIGHLIGHT_GREEN));
			} catch (NumberFormatException e) {
				yourPlaceView.setText(higlightValue(getContext().getString(R.string.arcade_your_place) + ": " + tInfo.place, HIGHLIGHT_GREEN));
			}
		}
		
		// The prize is null when the JSON value was null. Both branches set the visibility, so the
		// cell shows the right state whatever it showed before.
		if (TextUtils.isEmpty(tInfo.prize)) {
			yourPrizeView.setVisibility(View.GONE);
		} else {
			yourPrizeView.setVisibility(View.VISIBLE);
			yourPrizeView.setText(higlightValue(getContext().getString(R.string.arcade_your_prize) + ": " + tInfo.prize, HIGHLIGHT_RED));
		}
	}
}
