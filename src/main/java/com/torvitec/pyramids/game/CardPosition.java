package com.torvitec.pyramids.game;

/**
 * Объект класса задаёт расположение карты на игровом поле
 */
public class CardPosition extends Position {
    /**
     * Computed once at class load from DEFAULT_SCALE, so the display must be known by then.
     */
    public static final int WIDTH = DisplayParameters.scale(69);
    public static final int HEIGHT = DisplayParameters.scale(93);

    public CardPosition(float x, float y) {
        super(x, y, WIDTH, HEIGHT, 0f);
    }

    /**
     * width fills the slot WIDTH takes in the other constructors, and height fills HEIGHT's. The angle
     * is always 0.
     */
    public CardPosition(float x, float y, float width, float height) {
        super(x, y, width, height, 0f);
    }

    public CardPosition(float x, float y, float angle) {
        super(x, y, WIDTH, HEIGHT, angle);
    }

}
