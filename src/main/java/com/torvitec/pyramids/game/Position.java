/*
 * Models a w-by-h rectangle centred on (x, y) and rotated by an angle in degrees, and keeps its
 * four rotated corners in step with those values. Every mutator that changes centre, size or angle
 * recomputes the corners, and the corners feed hit-testing and the axis-aligned bounding box. Two
 * nested animations, one time-based move and one colour blink, read System.nanoTime on each query,
 * so callers poll getCurrentPosition and getCurrentColor once per frame until isFinished reports
 * true.
 */
package com.torvitec.pyramids.game;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

public class Position {
	private float x;
	private float y;
	private float w;
	private float h;
	private float angle;
	
	private PointF bl;
	private PointF br;
	private PointF tl;
	private PointF tr;
	
	public Position(float x, float y, float w, float h, float angle) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.angle = angle;
		
		calculateCorners();
	}

	/**
	 * @return the x
	 */
	public float getX() {
		return x;
	}

	/**
	 * @return the y
	 */
	public float getY() {
		return y;
	}

	/**
	 * @return the w
	 */
	public float getW() {
		return w;
	}

	/**
	 * @return the h
	 */
	public float getH() {
		return h;
	}

	/**
	 * @return the angle
	 */
	public float getAngle() {
		return angle;
	}
	
	public void move(float x, float y) {
		this.x += x;
		this.y += y;
		
		calculateCorners();
	}
	
	public void setPosition(float x, float y, float angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
		
		calculateCorners();
	}
	
	public void setPosition(float x, float y, float angle, float w, float h) {
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.w = w;
		this.h = h;
		
		calculateCorners();
	}
	
	/**
	 * Changes only the stored angle and does not recompute corners, because an angle shifted by
	 * whole turns gives the same sine and cosine. For example, -30 becomes 330 and 725 becomes 5.
	 */
	public void normalizeAngle() {
		
		while(angle < 0) {
			angle += 360;
		}
		
		while(angle >= 360) {
			angle -= 360;
		}
		
	}
	
	// Rotates each corner of the unrotated rectangle around the center by the current angle.
	private void calculateCorners() {
		// Worked example: at angle 0, bl is (x - w/2, y + h/2). At angle 90 (cos 0, sin 1), the
		// same offset maps bl to (x - h/2, y - w/2).
		float sinValue = (float) Math.sin(Math.toRadians(getAngle()));
		float cosValue = (float) Math.cos(Math.toRadians(getAngle()));

		// Each corner is a fresh PointF, so a reference a caller got from a corner getter keeps
		// the old values after the next move or setPosition.
		bl = new PointF(x + cosValue * (x - w / 2 - x) - sinValue * (y + h / 2 - y),
				y + sinValue * (x - w / 2 - x) + cosValue * (y + h / 2 - y));

		tl = new PointF(x + cosValue * (x - w / 2 - x) - sinValue * (y - h / 2 - y),
				y + sinValue * (x - w / 2 - x) + cosValue * (y - h / 2 - y));

		tr = new PointF(x + cosValue * (x + w / 2 - x) - sinValue * (y - h / 2 - y),
				y + sinValue * (x + w / 2 - x) + cosValue * (y - h / 2 - y));

		br = new PointF(x + cosValue * (x + w / 2 - x) - sinValue * (y + h / 2 - y),
				y + sinValue * (x + w / 2 - x) + cosValue * (y + h / 2 - y));
		
	}

	public PointF getBottomLeftCorner() {
		return bl;
	}

	public PointF getBottomRightCorner() {
		return br;
	}

	public PointF getTopLeftCorner() {
		return tl;
	}

	public PointF getTopRightCorner() {
		return tr;
	}
	
	private float min(float... values) {
		if(values.length == 0) {
			throw new IllegalArgumentException();
		}
		
		// Starts from the largest finite float so the first value always replaces it. max below
		// uses -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
		// most negative.
		float min = Float.MAX_VALUE;
		for(int i = 0; i < values.length; i++)
			if(values[i] < min)
				min = values[i];
		
		return min;
	}

	private float max(float... values) {
		if(values.length == 0) {
			throw new IllegalArgumentException();
		}
		
		float max = -Float.MAX_VALUE;
		for(int i = 0; i < values.length; i++)
			if(values[i] > max)
				max = values[i];
		
		return max;
	}
	
	public boolean containsPoint(float x, float y) {
		// Tests against the axis-aligned box around the rotated corners, not the rotated shape
		// itself, and uses strict comparisons, so points exactly on the box edge count as outside.
		return x > min(bl.x, br.x, tl.x, tr.x) && x < max(bl.x, br.x, tl.x, tr.x)
				&& y < max(bl.y, br.y, tl.y, tr.y) && y > min(bl.y, br.y, tl.y, tr.y);
	}

	public RectF getBoundingRect() {
		
		RectF rect = new RectF();
		rect.left = min(bl.x, br.x, tl.x, tr.x);
		rect.right = max(bl.x, br.x, tl.x, tr.x);
		// top takes the largest y and bottom the smallest, the same ordering calculateCorners
		// uses, where bl and br sit at y + h/2 at angle 0.
		rect.top = max(bl.y, br.y, tl.y, tr.y);
		rect.bottom = min(bl.y, br.y, tl.y, tr.y);
		
		return rect;
	}
	
	@Override
	public String toString() {
		return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW()
				+ ", h=" + getH() + ", angle=" + getAngle() + ", bl=" + bl.x
				+ ", " + bl.y + ", br=" + br.x + ", " + br.y + ", tl=" + tl.x
				+ ", " + tl.y + ", tr=" + tr.x + ", " + tr.y + "]";
	}

	public static interface Animation {

		/**
		 * Duration in milliseconds, which the constructors convert to nanoseconds.
		 */
		long STANDART_DURATION = 300L;

		Position getCurrentPosition();

		int getCurrentColor();

		boolean isFinished();
	}
	
	public static class TranslateAnimation implements Animation {

		private final Position startPosition;
		private final Position endPosition;
		
		private final long startTime;
		private final long endTime;
		
		private final Position currentPosition;
		private final int startColor;
		private final int endColor;
		
		private float angleChange;

		public TranslateAnimation(Position startPosition, Position endPosition) {
			this(startPosition, endPosition, Animation.STANDART_DURATION, 0);
		}
		
		public TranslateAnimation(Position startPosition, Position endPosition,
				long duration, long delay) {
			// Passes -1 for both colours, so interpolating between equal colours makes
			// getCurrentColor return -1 for the whole run.
			this(startPosition, endPosition, -1, -1, duration, delay);
		}
		
		public TranslateAnimation(Position startPosition, Position endPosition, int startColor,
				int endColor) {
			this(startPosition, endPosition, startColor, endColor, Animation.STANDART_DURATION, 0);
		}
		
		public TranslateAnimation(Position startPosition, Position endPosition, int startColor, int endColor,
				long duration, long delay) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			
			// A positive delay pushes startTime into the future, and until then the clamped factor
			// keeps the position at the start.
			startTime = System.nanoTime() + delay * 1000000l;
			endTime = startTime + duration * 1000000l;
			
			// The copy is a DeckPosition only when the start's class is exactly DeckPosition; any
			// other class, subclasses included, yields a CardPosition. Its width and height come
			// from those constructors and are then overwritten on every getCurrentPosition call.
			if(startPosition.getClass() == DeckPosition.class) {
				currentPosition = new DeckPosition(startPosition.x, startPosition.y, startPosition.angle);
			} else {
				currentPosition = new CardPosition(startPosition.x, startPosition.y, startPosition.angle);
			}
			
			this.startColor = startColor;
			this.endColor = endColor;
			
			// Take the shorter way around the circle
			currentPosition.normalizeAngle();
			// This changes the caller's endPosition object.
			endPosition.normalizeAngle();
			// Worked example: start 350 and end 10 give 20. Start 10 and end 350 give 340, which
			// becomes -20, so the rotation crosses 0 instead of sweeping nearly a full turn.
			angleChange = endPosition.angle - currentPosition.angle;
			if(angleChange > 180)
				angleChange -= 360;
			if(angleChange < -180)
				angleChange += 360;
		}

		@Override
		public Position getCurrentPosition() {
			long currentTime = System.nanoTime();
			
			float factor = (float)(currentTime - startTime)/(float)(endTime - startTime);
			if(factor < 0) 
				factor = 0;
			if(factor > 1) 
				factor = 1;
			
			// Linear interpolation by elapsed-time fraction. The same currentPosition object is
			// mutated and returned on every call.
			currentPosition.x = endPosition.x * factor + startPosition.x * (1 - factor);
			currentPosition.y = endPosition.y * factor + startPosition.y * (1 - factor);
			currentPosition.w = endPosition.w * factor + startPosition.w * (1 - factor);
			currentPosition.h = endPosition.h * factor + startPosition.h * (1 - factor);
			// Adds the shortest-way delta to the raw start angle, which may lie outside 0..360.
			// That rotates the same way as the normalized copy because sin and cos repeat every
			// full turn.
			currentPosition.angle = startPosition.angle + factor * angleChange;
			
			currentPosition.calculateCorners();
			
			return currentPosition;
		}
		
		@Override
		public int getCurrentColor() {
			long currentTime = System.nanoTime();
			
			float factor = (float)(currentTime - startTime)/(float)(endTime - startTime);
			if(factor < 0)
				factor = 0;
			if(factor > 1)
				factor = 1;
			
			return interpolateColor(startColor, endColor, factor);
		}

		@Override
		public boolean isFinished() {
			// Stays false until the full delay plus duration has passed.
			return System.nanoTime() > endTime;
		}
		
	}
	
	public static class BlinkAnimation implements Animation {

		private int repeatCount;
		private int startColor;
		private int blinkColor;
		
		private long cycleDuration;
		private long startTime;
		private long endTime;
		
		private Position position;
		
		public BlinkAnimation(Position position, int startColor, int blinkColor,
				long cycleDuration, int repeatCount) {
			this.position = position;
			this.repeatCount = repeatCount;
			this.startColor = startColor;
			this.blinkColor = blinkColor;
			
			// Converted to nanoseconds here, so every later time calculation stays in nanoseconds.
			this.cycleDuration = cycleDuration * 1000000l;
			this.startTime = System.nanoTime();
			// The blink runs for exactly repeatCount whole cycles.
			this.endTime = startTime + this.cycleDuration * repeatCount;
		}

		@Override
		public Position getCurrentPosition() {
			return position;
		}

		@Override
		public int getCurrentColor() {
			
			long timeSinceStart = System.nanoTime()-startTime;
			int cycleCount = (int)(timeSinceStart/cycleDuration);
			long cycleTime = timeSinceStart%(cycleDuration);
			
			// Factor rises to 1 in the first half of a cycle and falls back to 0 in the second
			float factor;
			// Once all cycles have elapsed, the factor settles at 0, so the colour is startColor
			// again.
			if(cycleCount >= repeatCount) {
				factor = 0;
			} else {
				// Worked example with a 400 ms cycle: at 100 ms the factor is 0.5, at 200 ms it is
				// 1.0 (pure blinkColor), and at 300 ms 1.5 folds back to 0.5.
				factor = (cycleTime*2)/(float)cycleDuration;
				if(factor > 1) {
					factor = 2-factor;
				}
			}
			
			return interpolateColor(startColor, blinkColor, factor);
		}

		@Override
		public boolean isFinished() {
			return System.nanoTime() > endTime;
		}
		
	}
	
	private static int interpolateColor(int startColor, int blinkColor, float factor) {
		// Each ARGB channel is blended separately with weight factor on the second colour. For
		// factor in 0..1 the result already lies between the two inputs, and clamp keeps it within
		// the 0..255 range Color.argb takes.
		int a = clamp((int)(Color.alpha(blinkColor) * factor + Color.alpha(startColor) * (1 - factor)));
		int r = clamp((int)(Color.red(blinkColor) * factor + Color.red(startColor) * (1 - factor)));
		int g = clamp((int)(Color.green(blinkColor) * factor + Color.green(startColor) * (1 - factor)));
		int b = clamp((int)(Color.blue(blinkColor) * factor + Color.blue(startColor) * (1 - factor)));
		return Color.argb(a, r, g, b);
	}

	private static int clamp(int value) {
		if(value > 255)
			value = 255;
		if(value < 0)
			value = 0;
		
		return value;
	}
	
}
