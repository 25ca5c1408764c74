package com.torvitec.pyramids.game;

/**
 * Позиция колоды
 */
public class DeckPosition extends Position {
    /**
     * Example: with DEFAULT_SCALE 2.2 this is round(66.0) = 66 px.
     */
    public static final int SMALL_DECK_WIDTH = DisplayParameters.scale(30);
    public static final int SMALL_DECK_HEIGHT = DisplayParameters.scale(40);
    
    public static final int BIG_DECK_WIDTH = DisplayParameters.scale(75);
    public static final int BIG_DECK_HEIGHT = DisplayParameters.scale(99);

    public DeckPosition(float x, float y) {
        super(x, y, SMALL_DECK_WIDTH, SMALL_DECK_HEIGHT, 0);
    }
    
    public DeckPosition(float x, float y, float angle) {
        super(x, y, SMALL_DECK_WIDTH, SMALL_DECK_HEIGHT, angle);
    }

    /**
     * width and height fill the slots the size constants take in the other constructors. The angle is
     * 0.
     */
    public DeckPosition(float x, float y, float width, float height) {
        super(x, y, width, height, 0f);
    }

    public DeckPosition(float x, float y, float width, float height, float angle) {
        super(x, y, width, height, angle);
    }
}
