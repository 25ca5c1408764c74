/*
 * Renders a block of styled text into an OpenGL ES 1.x texture and draws it as a textured quad.
 * Callers set a frame (top above bottom, in GL units), the text and styling, and each setter that
 * changes the picture raises a dirty flag. The flags are read by render, which must run on the GL
 * thread: it rebuilds the texture only when a flag is set, then draws the quad from the two
 * coordinate buffers. During the rebuild, optional red ranges and a trailing clickable "More" link
 * are applied as spans.
 */
package com.torvitec.pyramids.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import com.zenberel.utils.DIPConvertor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTextView {
    private boolean visible;
    private RectF frame;
    private TextPaint paint;
    private Layout.Alignment alignment;
    private String text;
    /**
     * GL texture name; 0 means none has been generated yet, so regenerateTexture deletes only a
     * non-zero id before creating a new one.
     */
    private int textureId;
    /**
     * Direct native-order buffers of 256 bytes (64 floats) each; each update writes only eight
     * floats, four (x, y) pairs.
     */
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    /**
     * Dirty flags read by render: redraw for content changes, resize for a changed frame size;
     * both lead to the same full rebuild.
     */
    private boolean textureNeedsRedraw;
    private boolean textureNeedsResize;
    private boolean useHref;
    private ClickableSpan clickableSpan;

    /**
     * A value of 0 means no background fill.
     */
    private int backgroundColor = 0;
    /**
     * Character ranges painted red; an end of 0 disables that range.
     */
    private int firstRankStart, firstRankEnd;
    private int secondRankStart, secondRankEnd;

    public GLTextView() {
        visible = true;
        alignment = Layout.Alignment.ALIGN_NORMAL;
        useHref = false;
        clickableSpan = null;

        textureCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asFloatBuffer();
        paint = new TextPaint();
        paint.setTextSize(DIPConvertor.dptopx(12));
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.LEFT);
        firstRankStart = firstRankEnd = 0;
        secondRankStart = secondRankEnd = 0;
        paint.setAntiAlias(true);
    }

    public GLTextView(int firstRankStart, int firstRankEnd, int secondRankStart, int secondRankEnd) {
        this();
        this.firstRankStart = firstRankStart;
        this.firstRankEnd = firstRankEnd;
        this.secondRankStart = secondRankStart;
        this.secondRankEnd = secondRankEnd;
    }

    public GLTextView(int firstRankStart, int firstRankEnd, int secondRankStart, int secondRankEnd, boolean useHref) {
        this(firstRankStart, firstRankEnd, secondRankStart, secondRankEnd);
        this.useHref = useHref;
    }

    /**
     * Asks GL for one new texture name through a one-element array.
     */
    private static int generateTextureId(GL10 gl) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        return ids[0];
    }

    private void regenerateTexture(GL10 gl) {
        if (textureId != 0) {
            gl.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = generateTextureId(gl);

        // Height is top minus bottom, so the frame is expected in y-up coordinates; both sizes are
        // truncated to whole pixels.
        int width = (int) (frame.right - frame.left);
        int height = (int) (frame.top - frame.bottom);

        // Find dimension for power-of-two texture
        int textureWidth;
        int textureHeight;
        // Doubles from 32 until the size is reached, e.g. a width of 100 gives 128 and a width of
        // 20 stays at 32, so the bitmap always has power-of-two sides.
        for (textureWidth = 32; textureWidth < width; textureWidth *= 2) {
        }
        ;
        for (textureHeight = 32; textureHeight < height; textureHeight *= 2) {
        }
        ;

        // Recalculate texture buffer depending on the new size
        float w = (float) width / textureWidth;
        // The fraction of the texture actually covered by text, e.g. 100/128 = 0.78125, so the
        // quad samples only the drawn region and not the empty padding.
        float h = (float) height / textureHeight;
        // @formatter:off
        textureCoordinates.clear();
        // Bitmap row 0 holds the top of the text, so the quad's bottom vertices take t = h and its
        // top vertices t = 0; the corner order matches the vertices written in setFrame.
        float[] texCoords = new float[] {
                0, //x1
                h, //y1
                w, //x2
                h, //y2
                0, //x3
                0, //y3
                w, //x4
                0  //y4
        };
        textureCoordinates.put(texCoords);
        // @formatter:on

        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // A zero colour skips the fill and leaves the new bitmap's pixels as created.
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor);
        }

        String displayText = text;
        // The appended text is five characters: a newline plus the four-letter word that the
        // clickable span covers below.
        if (useHref) {
            displayText += "\nMore";
        }

        SpannableString ss = new SpannableString(displayText);

        // A range is applied only if its end is non-zero and lies within the displayed text, e.g.
        // end 12 on a 10-character string is skipped.
        if (displayText.length() >= firstRankEnd && firstRankEnd != 0) {
            ss.setSpan(new ForegroundColorSpan(0xffff0000), firstRankStart, firstRankEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (displayText.length() >= secondRankEnd && secondRankEnd != 0) {
            ss.setSpan(new ForegroundColorSpan(0xffff0000), secondRankStart, secondRankEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (useHref && clickableSpan != null) {
            // The last four characters are exactly the appended word "More".
            ss.setSpan(clickableSpan, displayText.length() - 4, displayText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Wraps the text to the frame width with normal line spacing; the layout's alignment
        // positions each line within that width.
        StaticLayout layout = new StaticLayout(ss, paint, width, alignment, 1f, 0f, false);
        // Shifts the origin when the paint itself aligns centre or right, since such a paint draws
        // each line relative to its x position.
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            canvas.translate(width / 2, 0);
        }
        else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            canvas.translate(width, 0);
        }

        layout.draw(canvas);
        // Uses bilinear filtering for minification and magnification, then uploads level 0 from
        // the bitmap; after that the bitmap is no longer needed.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();
    }

    // / Frame ///
    public RectF getFrame() {
        return frame;
    }

    /**
     * Flags a resize when no frame existed before or when the whole-pixel width or height differs;
     * a pure move keeps the texture and only rewrites the vertex buffer.
     */
    public void setFrame(RectF frame) {
        if (this.frame == null) {
            textureNeedsResize = true;
        }
        else {
            int oldWidth = (int) (this.frame.right - this.frame.left);
            int oldHeight = (int) (this.frame.top - this.frame.bottom);

            int newWidth = (int) (frame.right - frame.left);
            int newHeight = (int) (frame.top - frame.bottom);

            if (oldWidth != newWidth || oldHeight != newHeight) {
                textureNeedsResize = true;
            }
        }
        this.frame = frame;

        vertexCoordinates.clear();

        // @formatter:off
        float[] vertexCoords = new float[] {
                frame.left, //x1
                frame.bottom, //y1
                frame.right, //x2
                frame.bottom, //y2
                frame.left, //x3
                frame.top, //y3
                frame.right, //x4
                frame.top //y4
        };
        vertexCoordinates.put(vertexCoords);
        // @formatter:on
    }

    // / Text ///
    public String getText() {
        return text;
    }

    /**
     * Only marks the texture dirty; the rebuild happens on the next render, which has a GL
     * context.
     */
    public void setText(String text) {
        this.text = text;
        textureNeedsRedraw = true;
    }

    // / Rendering ///
    public void render(GL10 gl) {
        // For null or empty text, or when hidden, nothing is drawn and no GL state is touched;
        // otherwise a frame must already be set before the rebuild can run.
        if (TextUtils.isEmpty(text) || !visible) {
            return;
        }
        // Per-vertex colours are turned off for this draw and turned back on at the end, so a
        // caller that keeps the colour array enabled finds it enabled again.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        if (textureNeedsRedraw || textureNeedsResize) {
            regenerateTexture(gl);
            textureNeedsRedraw = false;
            textureNeedsResize = false;
        }

        // Resets the positions to 0 so GL reads from the first float.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        textureCoordinates.rewind();
        vertexCoordinates.rewind();
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }

    // / Color ///
    public TextPaint getTextPaint() {
        return paint;
    }

    public void setTextPaint(TextPaint paint) {
        this.paint = paint;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    /**
     * Changing the colour forces a rebuild, since the fill is baked into the texture.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        textureNeedsRedraw = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Replaces both red ranges at once and forces a rebuild; regenerateTexture applies the bounds
     * check.
     */
    public void setRedParts(int firstRankStart, int firstRankEnd, int secondRankStart, int secondRankEnd) {
        this.firstRankStart = firstRankStart;
        this.firstRankEnd = firstRankEnd;
        this.secondRankStart = secondRankStart;
        this.secondRankEnd = secondRankEnd;
        textureNeedsRedraw = true;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public boolean isUseHref() {
        return useHref;
    }

    public void setUseHref(boolean useHref) {
        this.useHref = useHref;
    }

    public void setClickableSpan(ClickableSpan clickableSpan) {
        this.clickableSpan = clickableSpan;
    }
}
