package com.torvitec.pyramids.game.model;

/**
 * The nine parts of the pharaoh picture. Part i is earned by clearing peak i % 3 of deck i / 3;
 * its type (1 to 9) is the picture cell it shows, as the DECK and GAME_PROGRESS digits give it.
 * Until the first digits arrive part i shows cell i + 1.
 */
public class PharaohPart {

	private static PharaohPart[] parts = new PharaohPart[9];

	static {
		for (int i = 0; i < parts.length; i++) {
			parts[i] = new PharaohPart(i + 1);
		}
	}

	private int type;

	private PharaohPart(int type) {
		this.type = type;
	}

	/**
	 * An empty array (DECK without digits) keeps the current parts.
	 */
	public static void setPharaohParts(int[] positions) {
		for (int i = 0; i < positions.length && i < parts.length; i++) {
			parts[i] = new PharaohPart(positions[i]);
		}
	}

	public static PharaohPart getPart(int index) {
		return parts[index];
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "PharaohPart " + type;
	}
}
