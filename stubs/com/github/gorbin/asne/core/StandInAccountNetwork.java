// Part of the ASNE sign-in stand-ins (Android Social Networks Extended, which no registry serves):
// a network whose log-in signs in the single stand-in account of that network and grants its access
// token, which the stand-in HTTP server knows. Answers come on the main thread.
package com.github.gorbin.asne.core;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

public abstract class StandInAccountNetwork extends SocialNetwork {
	private final int id;
	private final AccessToken token;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;

	protected StandInAccountNetwork(Fragment fragment, int id, AccessToken token) {
		super(fragment);
		this.id = id;
		this.token = token;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void logout() {
		connected = false;
	}

	@Override
	public AccessToken getAccessToken() {
		return connected ? token : null;
	}

	@Override
	public void requestLogin(final OnLoginCompleteListener onLoginCompleteListener) {
		super.requestLogin(onLoginCompleteListener);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				onLoginCompleteListener.onLoginSuccess(id);
			}
		});
	}

	@Override
	public void requestAccessToken(final OnRequestAccessTokenCompleteListener onRequestAccessTokenCompleteListener) {
		super.requestAccessToken(onRequestAccessTokenCompleteListener);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					onRequestAccessTokenCompleteListener.onRequestAccessTokenComplete(id, getAccessToken());
				} else {
					onRequestAccessTokenCompleteListener.onError(id, REQUEST_ACCESS_TOKEN, "Not logged in", null);
				}
			}
		});
	}
}
