package com.torvitec.pyramids.game;

import javax.microedition.khronos.opengles.GL10;

/**
 * The solid-colour counterpart of Sprite: one ARGB colour and no texture, so the GL context and
 * the mirror flags of Sprite's constructor have nothing to act on.
 */
public class SimpleSprite {

	private int color;
	private boolean visible;

	public SimpleSprite(GL10 gl, int argbColor, boolean horizontalMirror, boolean verticalMirror) {
		this.color = argbColor;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
