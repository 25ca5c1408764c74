package com.torvitec.pyramids;

import com.syvavex.base.Game;

public class PyramidsGame extends Game {

	/**
	 * The Pyramids entry of the game list; its sounds are in sound/25/.
	 */
	@Override
	public int getGameId() {
		return 25;
	}

	@Override
	public String getAppIdentifier() {
		return "pyramids";
	}
}
