/*
 * Application base that stores itself in a static field on creation so other code can reach it
 * through getInstance, starts the sound engine and logs the device id. Concrete apps supply their
 * configuration through the abstract getters: logging and debug switches, third-party keys, the
 * game, game-factory and model-factory classes, and the table-creation activity. isLargeScreen
 * measures the display once and caches the answer for later calls.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;
import com.zenberel.utils.Log;
import com.zenberel.utils.UDID;

public abstract class BaseApplication extends Application {
    public static final String INTENT_PARAM_LOGIN_MORE_GAMES = "login";
    public static final String INTENT_PARAM_PASSWORD_MORE_GAMES = "password";
    public static final String INTENT_PARAM_SESSION_SSO = "sso_session";
    public static final String INTENT_PARAM_LOGIN_SSO = "sso_login";

    private static BaseApplication instance = null;
    /**
     * Stays null until isLargeScreen first runs, then holds the cached result.
     */
    private static Boolean isLargeScreen = null;
    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        //Initializes the sound engine
        SoundEngine.getInstance();
        Log.i("udid is equal to: " + UDID.id());

    }
    public static BaseApplication getInstance() {
        return instance;
    }
    
    public abstract boolean isLogEnabled();
    public abstract boolean logToFile();
    public abstract boolean isDebugEnabled();
    
    public abstract String getGoogleClientServerId();
    
    public abstract String getTwitterKey();
    public abstract String getTwitterSecretKey();
    public abstract String getTwitterRedirectURI();
    
    public abstract Class<? extends Game> getGameClass();
    public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();
    public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();

    public abstract Class<? extends Activity> getCreateTableActivity();
    
    public abstract String getBillingApiKey();

	//Returns true if the screen, minus its grey margins, is wider than 600dp
	public static boolean isLargeScreen() {
		// Locking on the instance throws NullPointerException if this is called before onCreate
		// has set it.
		synchronized(BaseApplication.instance) {
			if (isLargeScreen == null) {
				boolean result = false;
				
				Display display = ((WindowManager)(BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
				int maxDimension = Math.max(display.getWidth(), display.getHeight());
				DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
				// The margin is the larger of 120 dp and a tenth of the longest side scaled by
				// density. For example, a 1920 px side at density 2 gives max(240, 384) = 384, and
				// 1920 − 384 = 1536 > 1200, so the result is true.
				int minShellGreyDimension = (int)Math.round(Math.max(120.0f * displayMetrics.density, 0.1 * maxDimension * displayMetrics.density));
				result = maxDimension - minShellGreyDimension > 600 * displayMetrics.density;

				isLargeScreen = Boolean.valueOf(result);
			}
			return isLargeScreen.booleanValue();
		}
	}

}
