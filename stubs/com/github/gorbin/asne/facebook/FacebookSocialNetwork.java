// Stand-in for ASNE's Facebook network (com.github.gorbin.asne.facebook.FacebookSocialNetwork), a
// sign-in service that no registry serves. Logging in signs in the single stand-in Facebook account;
// its access token is "stub-facebook-token" (secret ""), which the stand-in HTTP server knows (login
// param fbtoken). Answers come on the main thread.
package com.github.gorbin.asne.facebook;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

import java.util.List;

public class FacebookSocialNetwork extends SocialNetwork {
	public static final int ID = 4;
	private static final AccessToken STAND_IN_ACCOUNT_TOKEN = new AccessToken("stub-facebook-token", "");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;

	public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
		super(fragment);
	}

	@Override
	public int getID() {
		return ID;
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
		return connected ? STAND_IN_ACCOUNT_TOKEN : null;
	}

	@Override
	public void requestLogin(final OnLoginCompleteListener onLoginCompleteListener) {
		super.requestLogin(onLoginCompleteListener);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				onLoginCompleteListener.onLoginSuccess(ID);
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
					onRequestAccessTokenCompleteListener.onRequestAccessTokenComplete(ID, getAccessToken());
				} else {
					onRequestAccessTokenCompleteListener.onError(ID, REQUEST_ACCESS_TOKEN, "Not logged in", null);
				}
			}
		});
	}
}
