/*
 * Supplies the base framework with this game's activity class and creates a GameState for each
 * tournament, so GameActivity and GameState are used in the shared game flow.
 */
package com.torvitec.pyramids.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.torvitec.pyramids.game.model.GameState;

public class GameFactory extends AbstractGameFactory {

	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}

	@Override
	public BaseGameState createGameState(ArcadeTournament tournament) {
		return new GameState(tournament);
	}
}
