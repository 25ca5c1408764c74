/*
 * Supplies the base code with this game's settings and classes. Flags and keys are read from
 * resources on each call. The class getters tell Game.getInstance and
 * AbstractGameFactory.getInstance which classes to create with newInstance, so those classes need
 * a public no-argument constructor.
 */
package com.torvitec.pyramids;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.torvitec.pyramids.game.GameFactory;
import com.torvitec.pyramids.model.ModelFactory;

/**
 * The application class named in the manifest. Settings come from res/values/settings.xml.
 */
public class PyramidsApplication extends BaseApplication {

	@Override
	public boolean isLogEnabled() {
		// Read from resources on each call, not cached, as are the other flags and keys below.
		return getResources().getBoolean(R.bool.config_log_enabled);
	}

	@Override
	public boolean logToFile() {
		return getResources().getBoolean(R.bool.config_log_to_file);
	}

	@Override
	public boolean isDebugEnabled() {
		return getResources().getBoolean(R.bool.config_debug_enabled);
	}

	@Override
	public String getGoogleClientServerId() {
		return getString(R.string.config_google_client_server_id);
	}

	@Override
	public String getTwitterKey() {
		return getString(R.string.config_twitter_key);
	}

	@Override
	public String getTwitterSecretKey() {
		return getString(R.string.config_twitter_secret_key);
	}

	@Override
	public String getTwitterRedirectURI() {
		return getString(R.string.config_twitter_redirect_uri);
	}

	@Override
	public Class<? extends Game> getGameClass() {
		// Game.getInstance creates this class once and keeps that single instance.
		return PyramidsGame.class;
	}

	@Override
	public Class<? extends AbstractGameFactory> getGameFactoryClass() {
		// AbstractGameFactory.getInstance creates this once; it then gives the game screen and the
		// game state of each tournament.
		return GameFactory.class;
	}

	@Override
	public Class<? extends AbstractModelFactory> getModelFactoryClass() {
		return ModelFactory.class;
	}

	/**
	 * This game has no table-creation screen.
	 */
	@Override
	public Class<? extends Activity> getCreateTableActivity() {
		return null;
	}

	@Override
	public String getBillingApiKey() {
		return getString(R.string.config_billing_api_key);
	}
}
