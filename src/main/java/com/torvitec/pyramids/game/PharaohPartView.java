/*
 * Holds one pharaoh part with its resting position and colour, plus an optional animation that
 * overrides both while drawing. The animating setters store the new position or colour at once and
 * give the animation the old and new values. getDrawPosition and getDrawColor read from the
 * animation while it exists and drop it once it reports finished.
 */
package com.torvitec.pyramids.game;

import android.graphics.Color;

import com.torvitec.pyramids.game.model.PharaohPart;

public class PharaohPartView {



	private int color = Color.WHITE;
	private PharaohPart part;
	private Position position;
	private Position.Animation animation;
	private boolean show;

	/**
	 * Leaves position null until setPosition is called.
	 */
	PharaohPartView(PharaohPart part) {
		this.part = part;
	}

	PharaohPartView(PharaohPart part, float x, float y, float angle) {
		this.part = part;
		setPosition(new PharaohPosition(x, y, angle));
	}

	PharaohPartView(PharaohPart part, Position position) {
		this.part = part;
		setPosition(position);
	}

	/**
	 * Sets bone position
	 * @param position
	 */
	public void setPosition(Position position) {
		setPosition(position, false);
	}
	
	/**
	 * Sets bone position with animation
	 * @param position     position to move
	 * @param animated     animate or not
	*/
	public void setPosition(Position position, boolean animated) {
		// When not animated the new position applies at once, but an animation already set is kept
		// and still drives drawing.
		if (animated) {
			this.animation = new Position.TranslateAnimation(this.position, position);
		}
		this.position = position;
	}
	public void setPosition(Position position, boolean animated, long duration, long delay) {
		if (animated) {
			this.animation = new Position.TranslateAnimation(this.position, position, duration, delay);
		}
		this.position = position;
	}
	
	
	public void setPositionAndColorAnimated(Position position, int newColor) {
		// The colour field takes newColor now, so getColor returns it while the animation still
		// shows the change.
		this.animation = new Position.TranslateAnimation(this.position,
				position, this.color, newColor);
		this.position = position;
		this.color = newColor;
	}

	/**
	 * Makes part blink
	 * @param count number of blinks
	 * @param colorBackup color to back bounce to
	*/
	public void blink(int count, int colorBackup) {
		blink(count, colorBackup, 300);
	}

    public void blink(int count, int colorBackup, long time) {
        this.animation = new Position.BlinkAnimation(this.position, Color.WHITE, count, time, colorBackup);
    }

	public boolean isAnimating() {
		return animation != null;
	}

	public Position getDrawPosition() {
		// Whichever of getDrawPosition or getDrawColor first sees the animation finished clears
		// it; PharaohPainter.addPart calls getDrawPosition first, so on that frame the colour
		// comes from the color field.
		if (animation != null) {
			Position pos = animation.getCurrentPosition();
			if (animation.isFinished()) {
				animation = null;
			}
			return pos;
		}
		return this.position;
	}

	public Position getPosition() {
		return this.position;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getDrawColor() {
		if (animation != null) {
			int clr = animation.getCurrentColor();
			if (animation.isFinished()) {
				animation = null;
			}
			return clr;
		}
		return this.color;
	}

	public void setPharaohPart(PharaohPart part) {
		this.part = part;
	}

	public PharaohPart getPharaohPart() {
		return this.part;
	}

	@Override
	public String toString() {
		return part.toString();
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

}
