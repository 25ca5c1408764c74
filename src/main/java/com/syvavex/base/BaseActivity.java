/*
 * Tracks which BaseActivity is in the foreground, tells registered listeners when that changes,
 * and sends the user to the login screen after a long absence or on request. Each activity's
 * onResume marks itself current through setCurrentActivity and checks how long the app was away.
 * Its onPause clears the current activity and stamps the time it left. A login switch requested
 * while no activity is current is held in a static flag until the next resume.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;

import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.game.BaseGameActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity extends Activity {	
	public static interface OnCurrentActivityChangedListener {
		public void onActivityDidAppear(Activity activity);
		public void onActivityDidDisappear();
	}

	private static BaseActivity sCurrentActivity = null;
	private static List<OnCurrentActivityChangedListener> sListeners = new LinkedList<OnCurrentActivityChangedListener>();
	
    /**
     * Listeners are called in registration order: onActivityDidAppear with the new activity for a
     * non-null value, onActivityDidDisappear for null.
     */
    private static void setCurrentActivity(BaseActivity activity) {
    	sCurrentActivity = activity;
    	if (sCurrentActivity != null) {
    		for (OnCurrentActivityChangedListener listener : sListeners) {
    			listener.onActivityDidAppear(activity);
    		}
    	}
    	else {
    		for (OnCurrentActivityChangedListener listener : sListeners) {
    			listener.onActivityDidDisappear();
    		}
    	}
    }
    
    public static BaseActivity getCurrentActivity() {
    	return sCurrentActivity;
    }
    
    public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
    	sListeners.add(listener);
    }
    
    public static void removeOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
    	sListeners.remove(listener);
    }
    /**
     * 5 × 60 × 1000 = 300000 ms, that is five minutes away before a forced login.
     */
    private static final long LOGOUT_AFTER_MS = 5 * 60 * 1000;

    /**
     * Zero means no pause has been recorded yet, so the first resume after launch skips the
     * timeout check.
     */
    private static final long NOT_SET = 0;
    private static long sLastActivityTime = NOT_SET;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	private static boolean switchToLoginPending = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
	    
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	
    @Override
    protected void onResume() {
        super.onResume();
        setCurrentActivity(this);
        if(switchToLoginPending)
        {
        	switchToLogin();
        }
        if (sLastActivityTime != NOT_SET) {
	    	// Login and game activities are exempt. For example, pausing at t and resuming another
	    	// activity at t + 300001 ms triggers the switch, and resetting to NOT_SET keeps it
	    	// from repeating until the next pause.
	    	if (!(sCurrentActivity instanceof LoginActivity) && !(sCurrentActivity instanceof BaseGameActivity)) {
	    		if (new Date().getTime() - sLastActivityTime > LOGOUT_AFTER_MS) {
	    			switchToLoginScreen();
	    			sLastActivityTime = NOT_SET;
	    		}
	    	}
        }
    }

	@Override
    protected void onPause() {
        super.onPause();
        // The current activity is cleared only if this instance still holds it, so pausing one
        // activity cannot erase another that is already marked current.
        if (sCurrentActivity == this) {
        	setCurrentActivity(null);
        }
    sLastActivityTime = new Date().getTime();
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * The flag is set first. If an activity is current, it switches at once and clears the flag;
	 * otherwise the next onResume performs the switch.
	 */
	public static void switchToLoginScreen() {
		switchToLoginPending = true;
		if(sCurrentActivity!=null)
		{
			sCurrentActivity.switchToLogin();
		}
	}
	
    private void switchToLogin() {
    	switchToLoginPending = false;
		Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and removes the
		// activities above it, instead of stacking a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
