/*
 * Composes one texture atlas of all card images and draws a batch of cards from it with one GL
 * call. The constructor picks a low- or high-resolution atlas, builds it from asset images and
 * uploads it with mipmaps. Each frame, addCard appends six vertices of position, texture and color
 * data per card to direct buffers, and renderCards draws them and empties the batch. The static
 * scratch arrays and UV holder are shared by all instances and rewritten on every addCard.
 */
package com.torvitec.pyramids.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;

import com.syvavex.base.BaseApplication;
import com.torvitec.pyramids.game.model.Card;
import com.torvitec.pyramids.game.model.CardModel;
import com.zenberel.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Класс используется для отрисовки карт используя единственную текстуру для всех.
 * Мы сначала добавляем все карты и рисуем их одной командой
 * <p/>
 * !!ВНИМАНИЕ!!!
 * Мы не очищаем текстуру после загрузки, поэтому каждый следующий созданный экземпляр
 * будет создавать новую текстуру.
 */
public class CardPainter {
    /**
     * Максимальное число карт за одну отрисовку
     */
    private static final int MAX_CARDS = 56;
    /**
     * Number of vertexes per tile.
     * Two triangles is used to draw quad.
     */
    private static final int VERTEXES_PER_CARD = 6;

    /**
     * Массив используется для добаления новых компонента в {@link #vertexCoordinates} и {@link #textureCoordinates}
     */
    private static float[] tmpArray = new float[VERTEXES_PER_CARD * 2];
    /**
     * Массив, содержимое которого используется для установки новых цветов в {@link #colorCoordinates}
     */
    private static float[] colors = new float[VERTEXES_PER_CARD * 4];
    /**
     * Хранит текущие координаты текстуры
     */
    private static UV uv = new UV(0.0f, 0.0f);

    /**
     * Atlas chosen by selectBestTexture; as an enum constant, it and its bitmap are shared by
     * every painter.
     */
    private Texture texture;

    /**
     * Takes LOW_RES when the UI scale times the zoom is below 1 or the heap limit is under 30 MB,
     * e.g. zoom 0.5 at scale 1.5 gives 0.75. The chosen bitmap is rebuilt each time, as
     * loadTexture recycles it.
     */
    private Texture selectBestTexture(Resources res, float scale) {
        Log.i("INIT ZOOM", String.valueOf(scale));
        if (DisplayParameters.scale(scale) < 1 || Runtime.getRuntime().maxMemory() / 1024 / 1024 < 30) {
            Log.d("Loading small");
            Texture tmp = Texture.LOW_RES;
            tmp.generateTexture();
            return tmp;
        } else {
            Log.d("Loading big");
            Texture tmp = Texture.HI_RES;
            tmp.generateTexture();
            return tmp;
        }
    }

    /**
     * Filled by addCard and read from position 0 by renderCards; native order and direct
     * allocation are what GL array pointers need.
     */
    private FloatBuffer textureCoordinates;
    private FloatBuffer vertexCoordinates;
    private FloatBuffer colorCoordinates;
    private int tilesAdded;
    /**
     * Имя текстуры в OpenGL.
     */
    private int openglTexture;
    private int textureWidth;
    private int textureHeight;

    /**
     * Size of tile in U coordinates.
     */
    private float U;
    /**
     * Size of tile in V coordinates.
     */
    private float V;

    /**
     * Must run with the GL context current, as the texture is uploaded here; any failure is
     * rethrown unchecked, with a null texture in the message if selection itself failed.
     */
    public CardPainter(GL10 gl, float scale) {
        generateBuffers();
        try {
            texture = selectBestTexture(BaseApplication.getInstance().getResources(), scale);
            loadTexture(gl, texture.textureImg);
        } catch (Exception e) {
            throw new RuntimeException("Cannot load texture: " + texture, e);
        }
    }

    private void generateBuffers() {
        // Sizes are in bytes: 5376 floats for positions and texture coordinates, 10752 for colors,
        // above the 672 and 1344 that 56 cards of 6 vertices need.
        textureCoordinates = ByteBuffer.allocateDirect(21504)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordinates = ByteBuffer.allocateDirect(21504)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        colorCoordinates = ByteBuffer.allocateDirect(43008)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static int generateTextureId(GL10 gl) {
        int[] oneElementArray = new int[1];
        gl.glGenTextures(1, oneElementArray, 0);
        return oneElementArray[0];
    }

    /**
     * Uploads level 0, then halves both sides and uploads each result as the next level until
     * either side is 1, recycling each bitmap, the passed one included, once its scaled copy
     * exists. A 1024 × 1024 atlas gives levels 0 to 10.
     */
    private void buildMipmap(GL10 gl, Bitmap bitmap, int openglTexture) {
        int level = 0;
        //pyramid of scaled Bitmaps
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        while (height >= 1 || width >= 1) {
            //First iteration will use source image
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
            if (height == 1 || width == 1) {
                break;
            }
            level++;
            height /= 2;
            width /= 2;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            //Clean up
            bitmap.recycle();
            bitmap = scaledBitmap;
        }
    }

    private void loadTexture(GL10 gl, Bitmap bitmap) {
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();

        // One card image's share of the atlas, e.g. LOW_RES 75 × 101 in a 1024 × 1024 atlas gives
        // U ≈ 0.0732 and V ≈ 0.0986.
        U = ((float) texture.cardImageWidth) / textureWidth;
        V = ((float) texture.cardImageHeight) / textureHeight;

        // x & (x - 1) is zero only for powers of two: 1024 & 1023 = 0, but 1003 & 1002 ≠ 0.
        if (textureWidth == 0 || textureHeight == 0
                || (textureWidth & (textureWidth - 1)) != 0
                || (textureHeight & (textureHeight - 1)) != 0) {
            throw new RuntimeException("Texture size must be a power of 2");
        }

        openglTexture = generateTextureId(gl);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // GL_GENERATE_MIPMAP must be set before the level-0 upload for the driver to derive the
        // smaller levels; without GL11, buildMipmap makes them, which the mipmap minifying filter
        // needs.
        if (gl instanceof GL11) { //Here goes device specific optimization
            //Hardware accelerated mipmap generation
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
            //Since we set automatic mipmap gneneration we don't need to create mipmap levels
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            //Device is not supporting hardware accelerated mipmaps, so we should create levels "by hand"
            buildMipmap(gl, bitmap, openglTexture);
        }

        // The pixels now live in GL; textureImg is unusable until generateTexture runs again.
        bitmap.recycle();
    }

    private void fillArray(float[] into, float... values) {
        for (int i = 0; i < values.length; i++) {
            into[i] = values[i];
        }
    }

    /**
     * Добавляет карту для отрисовки в её текущей позиции.
     *
     * @param tile карта
     */
    public void addCard(CardView tile) {
        // Incremented before the check, so the 57th call throws with the counter at 57 and nothing
        // written.
        tilesAdded++;

        if (tilesAdded > MAX_CARDS) {
            throw new RuntimeException("You can't add more than " + MAX_CARDS + " bones per render. Change MAX_BONES field in " + CardPainter.class.getSimpleName() + " class.");
        }
        Position position = tile.getDrawPosition();

        //Заполняем буфер координат
        fillArray(tmpArray,
                position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
                position.getTopLeftCorner().x, position.getTopLeftCorner().y,
                position.getTopRightCorner().x, position.getTopRightCorner().y,

                position.getBottomLeftCorner().x, position.getBottomLeftCorner().y,
                position.getTopRightCorner().x, position.getTopRightCorner().y,
                position.getBottomRightCorner().x, position.getBottomRightCorner().y);
        // Two triangles split on the bottom-left to top-right diagonal; the texture coordinates
        // below use the same vertex order.
        vertexCoordinates.put(tmpArray);

        // Face-down cards all use the closed-card image.
        Card card = tile.getCard();
        //Заполняем буфер с uv координатами
        UV coordinates = getUVForTile(uv, card.isClose() ? CardModel.TYPE_CLOSE : card.getType());

        fillArray(tmpArray,
                coordinates.u, coordinates.v,
                coordinates.u, coordinates.v + V,
                coordinates.u + U, coordinates.v + V,

                coordinates.u, coordinates.v,
                coordinates.u + U, coordinates.v + V,
                coordinates.u + U, coordinates.v);

        textureCoordinates.put(tmpArray);

        //Заполняем массив цветов
        int color = tile.getDrawColor();
        // ARGB is split into 0..1 floats, e.g. 0x80FF0000 gives a ≈ 0.502, r = 1, g = b = 0,
        // repeated on all six vertices.
        float a = Color.alpha(color) / 255.0f;
        float r = Color.red(color) / 255.0f;
        float g = Color.green(color) / 255.0f;
        float b = Color.blue(color) / 255.0f;

        for (int i = 0; i < VERTEXES_PER_CARD; i++) {
            colors[i * 4 + 0] = r;
            colors[i * 4 + 1] = g;
            colors[i * 4 + 2] = b;
            colors[i * 4 + 3] = a;
        }
        colorCoordinates.put(colors);
    }

    /**
     * Draws all added cards with one call and resets the buffers.
     */
    public void renderCards(GL10 gl) {
        if (tilesAdded == 0) return;

        // The rewinds before the pointers make GL read from the first card, and the ones after the
        // draw let the next addCard write from the start.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);

        ((Buffer) textureCoordinates).rewind();
        ((Buffer) vertexCoordinates).rewind();
        ((Buffer) colorCoordinates).rewind();

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorCoordinates);

        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, tilesAdded * VERTEXES_PER_CARD);

        ((Buffer) textureCoordinates).rewind();
        ((Buffer) vertexCoordinates).rewind();
        ((Buffer) colorCoordinates).rewind();

        tilesAdded = 0;
    }

    /**
     * Types 0 to 4 address row 0 directly; from 5 up, types fill rows 1 to 4, 13 per row. With
     * LOW_RES, type 18 gives column 0, row 2: u = 2, v = 103 × 2 + 2 = 208 pixels, then divided by
     * the atlas size. The shared uv is returned, so read it before the next call.
     */
    private UV getUVForTile(UV uv, int tile) {
        float u, v;
        if (tile > 4) {
            u = (texture.cardImageWidth + 2) * (((tile - 5) % 13)) + 2;
            v = (texture.cardImageHeight + 2) * (1 + (tile - 5) / 13) + 2;
        } else {
            u = (texture.cardImageWidth + 2) * (tile % 13) + 2;
            v = 2;
        }
        uv.u = u / textureWidth;
        uv.v = v / textureHeight;
        return uv;
    }

    private static class UV {
        float u;
        float v;

        public UV(float u, float v) {
            this.u = u;
            this.v = v;
        }
    }

    private enum Texture {
        LOW_RES(75, 101, "small"),
        HI_RES(150, 202, "big");
        private Bitmap textureImg;
        private final int cardImageWidth;
        private final int cardImageHeight;
        private final String folder;

        Texture(int cardImageWidth, int cardImageHeight, String folder) {
            this.cardImageWidth = cardImageWidth;
            this.cardImageHeight = cardImageHeight;
            this.folder = folder;
        }

        /**
         * generate texture from separate images
         */
        public void generateTexture() {
            Context context = BaseApplication.getInstance();

            // Each cell is a card plus a 2-pixel gap after a 2-pixel margin, 13 × 5 cells: LOW_RES
            // needs 1003 × 517 pixels, HI_RES 1978 × 1022.
            int width = (cardImageWidth + 2) * 13 + 2;
            int height = (cardImageHeight + 2) * 5 + 2;

            // round up to a power of two
            int finalWidth = 1;
            // Rounds up to a power of two: 1003 and 517 become 1024, 1978 becomes 2048.
            do {
                finalWidth = finalWidth * 2;
            } while (finalWidth < width);
            int finalHeight = 1;
            do {
                finalHeight = finalHeight * 2;
            } while (finalHeight < height);

            Log.d("texture width", String.valueOf(finalWidth));
            Log.d("texture height", String.valueOf(finalHeight));
            Log.d("size: ", String.valueOf(finalWidth * 4 * finalHeight));

            Bitmap atlas = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(atlas);


            String base_folder = "textures/" + folder;

            String files[] = new String[]{
                    base_folder + "/joker.png",
                    base_folder + "/closed.png",
                    base_folder + "/dummy.png",
                    base_folder + "/smallDeck.png"
            };
            // Row 0 holds the four service images; an asset that fails to open is skipped, leaving
            // its cell transparent.
            for (int i = 0; i < files.length; i++) {
                try {
                    InputStream stream = context.getAssets().open(files[i]);
                    Bitmap image = BitmapFactory.decodeStream(stream);
                    cnv.drawBitmap(image, 2 + i * (cardImageWidth + 2), 2, null);//add service images in the first row
                    image.recycle();
                    stream.close();
                } catch (IOException e) {
                }
            }


            // Rows 1 to 4: row x reads file x - 1 for rank y + 1, e.g. row 1, column 0 is 0-1.png,
            // which is the layout getUVForTile's type ≥ 5 branch addresses.
            for (int x = 1; x < 5; x++) {
                for (int y = 0; y < 13; y++) {
                    try {
                        AssetManager assets = context.getAssets();
                        InputStream stream = assets.open(
                                String.format("%s/%d-%d.png", base_folder, x - 1, y + 1)
                        );
                        Bitmap image = BitmapFactory.decodeStream(stream);
                        cnv.drawBitmap(image, 2 + y * (cardImageWidth + 2), 2 + x * (cardImageHeight + 2), null);
                        image.recycle();
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            textureImg = atlas;
        }
    }

}
