/*
 * Turns a bitmap into an OpenGL ES 1.x texture and draws it as one textured quad. The constructor
 * pads the bitmap to power-of-two sides and fills texture coordinates for just the bitmap's area,
 * mirrored if asked. setFrame fills the vertex coordinates. render draws only once
 * setVisible(true) has been called, because visible starts false.
 */
package com.torvitec.pyramids.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {

	private int textureId;
	
	private RectF frame;

	/**
	 * 256 bytes hold 64 floats, but only 8 are used, one x,y pair for each corner. The buffers are
	 * direct and in native order because GL reads their memory in place.
	 */
	private FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private FloatBuffer vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	private boolean visible;
	private Point actualSize;

	public Sprite(GL10 gl, Bitmap bitmap, boolean horizontalMirror, boolean verticalMirror) {
		actualSize = new Point(bitmap.getWidth(), bitmap.getHeight());
		createTexture(gl, bitmap, horizontalMirror, verticalMirror);
	}

	private void createTexture(GL10 gl, Bitmap bitmap, boolean horizontalMirror, boolean verticalMirror) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int width, height;
		// texture sides are rounded up to powers of two
		for (width = 16; width < bitmapWidth; width *= 2);
		for (height = 16; height < bitmapHeight; height *= 2);
		// These are the parts of the padded texture the bitmap fills, e.g. 100/128 = 0.78125
		// across and 40/64 = 0.625 down.
		float rightBorder = (float)bitmapWidth / (float)width;
		float bottomBorder = (float)bitmapHeight / (float)height;
		// Corner order must match setFrame: (left,bottom), (right,bottom), (left,top),
		// (right,top). The vertex at frame.bottom gets v = bottomBorder. Each mirror flag swaps
		// the two u values or the two v values.
		float[] textureRect = new float[8];
		textureRect[0] = horizontalMirror ? rightBorder : 0;
		textureRect[1] = verticalMirror ? 0 : bottomBorder;
		textureRect[2] = horizontalMirror ? 0 : rightBorder;
		textureRect[3] = verticalMirror ? 0 : bottomBorder;
		textureRect[4] = horizontalMirror ? rightBorder : 0;
		textureRect[5] = verticalMirror ? bottomBorder : 0;
		textureRect[6] = horizontalMirror? 0 : rightBorder;
		textureRect[7] = verticalMirror ? bottomBorder : 0;
		textureCoordinates.clear();
		textureCoordinates.put(textureRect);
		Bitmap extendedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(extendedBitmap);
		// The bitmap is drawn at the top-left so it lies in the texture range 0..rightBorder by
		// 0..bottomBorder.
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
		// The texture is bound first so that the filter settings and the upload below go to this
		// texture id.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, extendedBitmap, 0);
		// Only the padded copy is recycled. The caller's bitmap is left alone.
		extendedBitmap.recycle();
	}
	
	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF frame) {
		this.frame = frame;
		vertexCoordinates.clear();
		// The corner order gives a two-triangle strip and must stay in step with the texture
		// coordinate order. Only the current float values are copied, so changing the RectF later
		// does not move the quad.
		vertexCoordinates.put(new float[] { frame.left, frame.bottom, 
											frame.right, frame.bottom, 
											frame.left, frame.top, 
											frame.right, frame.top });
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void render(GL10 gl) {
		if (!visible) 
			return;
		// put leaves the position at 8, and the GL pointers read from the current position, so the
		// buffers are rewound first.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		// The color array is off for this draw and is turned back on afterwards, so render always
		// leaves it enabled. The vertex and texture-coordinate arrays must already be enabled by
		// the caller.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
	}
	
	/**
	 * This is the original bitmap size, not the padded texture size.
	 */
	public int getWidth() {
		return actualSize.x;
	}
	
	public int getHeight() {
		return actualSize.y;
	}
	
}
