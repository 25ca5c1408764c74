/*
 * Builds Positions whose default size is one pharaoh part, 36 by 31 passed through
 * DisplayParameters.scale, matching the DEFAULT texture's part images; constructors taking sx and
 * sy use those sizes instead, and an omitted angle is 0.
 */
package com.torvitec.pyramids.game;

public class PharaohPosition extends Position {

    public static final int PHARAOH_PART_WIDTH = DisplayParameters.scale(36);
    public static final int PHARAOH_PART_HEIGHT = DisplayParameters.scale(31);

    public PharaohPosition(float centerX, float centerY) {
        super(centerX, centerY, PHARAOH_PART_WIDTH, PHARAOH_PART_HEIGHT, 0);

    }

    public PharaohPosition(float centerX, float centerY, float angle) {
        super(centerX, centerY, PHARAOH_PART_WIDTH, PHARAOH_PART_HEIGHT, angle);

    }

    public PharaohPosition(float centerX, float centerY, float sx, float sy) {
        super(centerX, centerY, sx, sy, 0);
    }


    public PharaohPosition(float centerX, float centerY, float sx, float sy, float angle) {
        super(centerX, centerY, sx, sy, angle);
    }
}
