package com.torvitec.pyramids.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;

import com.syvavex.base.BaseApplication;
import com.torvitec.pyramids.game.model.PharaohPart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Batches up to MAX_PARTS tinted, textured quads into direct buffers and draws them with a single
 * glDrawArrays per renderParts call.
 */
public class PharaohPainter {

	/** Temporary storage for vertex quad coordinates */
	private static float[] tmpArray = new float[12];
	/** Temporary storage for colors */
	private static float[] colors = new float[24];

	/** OpenGL vertex buffer */
	private FloatBuffer vertexCoordinates;

	/** OpenGL texture coordinates buffer */
	private FloatBuffer textureCoordinates;

	/** OpenGL colors buffer */
	private FloatBuffer colorCoordinates;

	/** Texture ID */
	private int openglTexture;

	/** Texture width */
	private int textureWidth;

	/** Texture height */
	private int textureHeight;

	/** Count of tiles currently added to the buffer */
	private int tilesAdded;

	/** Number of vertexes per face */
	private static final int VERTEXES_PER_PART = 6;

	/** Maximum parts to draw per pass */
	private static final int MAX_PARTS = 9;

	/** Used as a storage place to calculate tile UV on the fly */
	private static UV uv = new UV(0, 0);


	private Texture texture;

	private Texture selectBestTexture(Resources r) {
        return Texture.DEFAULT;
	}


	public PharaohPainter(GL10 gl) {

		generateBuffers();
		try {
			texture = selectBestTexture(BaseApplication.getInstance().getResources());
			loadTexture(gl, texture.textureImg);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load texture: " + texture.toString(), e);
		}
	}

	/**
	 * Initialization routine
	 */
	private void generateBuffers() {
		// Direct buffers in native byte order for the texture, vertex and color data
		textureCoordinates = ByteBuffer.allocateDirect(3456).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Sizes are in bytes. 3456 bytes hold 864 floats against the 9 × 12 = 108 used per batch;
		// colour needs 24 floats per part.
		vertexCoordinates = ByteBuffer.allocateDirect(3456).order(ByteOrder.nativeOrder()).asFloatBuffer();
		colorCoordinates = ByteBuffer.allocateDirect(6912).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Generates openGL texture id
	 */
	private static int generateTextureId(GL10 gl) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		return textures[0];
	}

	/**
	 * Manually creates mipmap.
	 * @param gl				    OpenGL context
	 * @param bitmap			    Source bitmap
	 * @param textureId		    Texture Id to bind
	 */
	private void buildMipmap(GL10 gl, Bitmap bitmap, int textureId) {
		int level = 0;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();


		// Generate progressively smaller mipmap textures
		Bitmap currentBitmap = bitmap;
		// Both sides are halved, each stopping at 1, until both reach 1. A 256x64 image gives
		// levels 0 to 8, ending at 1x1.
		while (height >= 1 || width >= 1) {
			// Upload the bitmap to the current mipmap level
			GLUtils.texImage2D(GL11.GL_TEXTURE_2D, level, currentBitmap, 0);

			if (height == 1 && width == 1) break;

			level++;

			// Generate scaled mipmap bitmap
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, width, height, true);
			// Only the scaled copies are recycled; the bitmap passed in is the texture's cached
			// image, which the next painter uploads again.
			if (currentBitmap != bitmap) currentBitmap.recycle();
			currentBitmap = scaledBitmap;
		}
	}

	/**
	 * Loads texture. The image should have dimentions which is power of 2
	 * @param gl				            OpenGL context
	 * @param bitmap			        Android Bitmap
	 */


	private void loadTexture(GL10 gl, Bitmap bitmap) {
		textureWidth = bitmap.getWidth();
		textureHeight = bitmap.getHeight();
		// Size of one part cell as a fraction of the texture, e.g. 36/256 = 0.140625 across.
		U = (float)texture.partImageWidth / textureWidth;
		V = (float)texture.partImageHeight / textureHeight;
		// Setup tile texture map UV multiplier and check if texture size is correct

		if (textureWidth == 0 || textureHeight == 0 || (textureWidth & (textureWidth - 1)) != 0 || (textureHeight & (textureHeight - 1)) != 0) {
			throw new RuntimeException("Texture size must be a power of 2");
		}
		// Generate OpenGL texture
		openglTexture = generateTextureId(gl);

		// Bind generated OpenGL texture
		gl.glBindTexture(GL11.GL_TEXTURE_2D, openglTexture);


		// Setup texture parameters
		// Mipmaps are generated automatically on GL11, manually otherwise
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// If generating mipmaps automatically
		if (gl instanceof GL11) {
			// Automatic mipmap generation must be enabled before level 0 is uploaded.
			gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		} else {
			// If manually generating mipmaps
			buildMipmap(gl, bitmap, openglTexture);
		}

	}

	/**
	 * Fills the array of floats with float values
	 * @param array
	 * @param values
	 */
	private void fillArray(float[] array, float... values){
		for(int i=0;i<values.length;i++){
			array[i] = values[i];
		}
	}

	/**
	 * Adds single part to the drawing stack
	 * @param part PharaohPartView
	 */
    public void addPart(PharaohPartView part) {
        // The counter rises before the check, so the tenth part in a batch throws before anything
        // is written.
        if (++tilesAdded > MAX_PARTS) {
            throw new RuntimeException("You can't add more than " + MAX_PARTS + " bones per render. Change MAX_BONES field in " + CardPainter.class.getSimpleName() + " class.");
        }

        Position pos = part.getDrawPosition();
        fillArray(tmpArray,
                // coordinates
                pos.getBottomLeftCorner().x, pos.getBottomLeftCorner().y,
                pos.getTopLeftCorner().x, pos.getTopLeftCorner().y,
                pos.getTopRightCorner().x, pos.getTopRightCorner().y,
                pos.getBottomLeftCorner().x, pos.getBottomLeftCorner().y,
                pos.getTopRightCorner().x, pos.getTopRightCorner().y,
                pos.getBottomRightCorner().x, pos.getBottomRightCorner().y
        );
        // Each put advances the buffer position, so parts are appended in call order until
        // renderParts rewinds.
        vertexCoordinates.put(tmpArray);

        PharaohPart pharaohPart = part.getPharaohPart();
        // Part types start at 1, while atlas tiles start at 0.
        uv = getUVForTile(uv, pharaohPart.getType() - 1);

        // Two triangles per quad, BL-TL-TR and BL-TR-BR. The UVs follow the same vertex order,
        // with the tile's (u, v) origin at the bottom-left vertex.
        fillArray(tmpArray,
                // UV
                uv.u, uv.v,         uv.u, uv.v + V,         uv.u + U, uv.v + V,
                uv.u, uv.v,         uv.u + U, uv.v + V,     uv.u + U, uv.v
        );
        textureCoordinates.put(tmpArray);

        int color = part.getDrawColor();
        float alpha = Color.alpha(color) / 255f;
        float red = Color.red(color) / 255f;
        float green = Color.green(color) / 255f;
        float blue = Color.blue(color) / 255f;
        // The same RGBA goes on all six vertices, so the whole part is tinted uniformly, with each
        // channel in 0..1.
        for (int i = 0; i < VERTEXES_PER_PART; i++) {
            colors[i * 4 + 0] = red;
            colors[i * 4 + 1] = green;
            colors[i * 4 + 2] = blue;
            colors[i * 4 + 3] = alpha;
        }
        colorCoordinates.put(colors);
    }


	/**
	 * Prepares textures and vertex buffers for drawing
	 * @param gl	OpenGL context
	 */
	public void renderParts(GL10 gl) {
		// An empty batch binds nothing and draws nothing.
		if (tilesAdded == 0) return;

		// Bind the OpenGL texture to work with
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		// Rewind all buffers
		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();
		((Buffer) colorCoordinates).rewind();

		// Pass the vertex/texture buffers to OpenGL for drawing
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		// Stride 0 means tightly packed data: 2 floats per position and texture coordinate, 4 per
		// colour.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorCoordinates);



		// Draw the vertex buffer
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, VERTEXES_PER_PART * tilesAdded);

		// Rewind buffers after drawing
		((Buffer) textureCoordinates).rewind();
		((Buffer) vertexCoordinates).rewind();
		((Buffer) colorCoordinates).rewind();
		// Resetting lets the next batch overwrite from the start of the buffers.
		tilesAdded = 0;
	}

	/**
	 * Gets Texture coordinates by Tile ID
	 * @param tile
	 */




	private UV getUVForTile(UV uv, int tile) {
		// Calculate U for x coordinate
		float u = texture.partImageWidth * (tile % 3) + 2*(tile % 3) + 2;
		// The atlas has three columns, with a 2px offset and 2px spacing. Tile 4 is column 1, row
		// 1: u = 36+2+2 = 40px and v = 31+2+2 = 35px, before dividing by the texture size.
		float v = texture.partImageHeight *(tile / 3) + 2*(tile /3) + 2;
		uv.u = u / textureWidth;
		uv.v = v/textureHeight;
		return uv;
	}



	/**
	 * A single mutable instance is reused for every part to avoid allocating per draw.
	 */
	private static class UV {
		float u;
		float v;

		public UV(float u, float v) {
			this.u = u;
			this.v = v;
		}
	}

	private float U;
	private float V;



	private enum Texture {
        /**
         * A 36x31 atlas cell, the same base size as PharaohPosition.
         */
        DEFAULT(36, 31);
		private final int partImageWidth;
		private final int partImageHeight;
		/**
		 * Decoded once when the enum is initialised.
		 */
		private Bitmap textureImg;

		Texture(int partImageWidth, int partImageHeight) {
			this.partImageWidth = partImageWidth;
			this.partImageHeight = partImageHeight;
			InputStream is = null;
			Context ctx = BaseApplication.getInstance();
			try {
				is = ctx.getAssets().open("textures/pharaoh.png");
				textureImg = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
