package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;

/**
 * The app's subclass, named by BaseApplication.getGameFactoryClass(), gives the game screen and
 * creates the game state of a tournament.
 */
public abstract class AbstractGameFactory
{
	private static AbstractGameFactory instance = null;
	
	public static AbstractGameFactory getInstance()
	{
		synchronized(AbstractGameFactory.class)
		{
			if(instance == null)
				try
				{
					instance = BaseApplication.getInstance().getGameFactoryClass().newInstance();
				}
				catch(Exception e)
				{
					throw new RuntimeException("Cannot create game factory class", e);
				}
			return instance;
		}
	}
	
	public abstract Class<? extends BaseGameActivity> getGameActivityClass();
	
	public abstract BaseGameState createGameState(ArcadeTournament tournament);
}
