package com.syvavex.base;

/**
 * The game this app plays. The app's subclass, named by BaseApplication.getGameClass(), gives the
 * id and the app string sent to the server.
 */
public abstract class Game
{
	private static Game instance = null;
	
	public static Game getInstance()
	{
		synchronized(Game.class)
		{
			if(instance == null)
				try
				{
					instance = BaseApplication.getInstance().getGameClass().newInstance();
				}
				catch(Exception e)
				{
					throw new RuntimeException("Cannot create game class", e);
				}
			return instance;
		}
	}
	
	/**
	 * Sent as game_id / gameid and compared with the GameID of challenges.
	 */
	public abstract int getGameId();
	
	/**
	 * Sent as app with login and register.
	 */
	public abstract String getAppIdentifier();
}
