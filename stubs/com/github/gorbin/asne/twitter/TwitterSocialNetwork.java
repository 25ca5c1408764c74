// Stand-in for ASNE's Twitter network (com.github.gorbin.asne.twitter.TwitterSocialNetwork), a
// sign-in service that no registry serves. Logging in signs in the single stand-in Twitter account;
// its access token is "stub-twitter-token" with secret "stub-twitter-secret", which the stand-in HTTP
// server knows (login params twittertoken / twittersecret). Answers come on the main thread.
package com.github.gorbin.asne.twitter;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;

public class TwitterSocialNetwork extends SocialNetwork {
	public static final int ID = 1;
	private static final AccessToken STAND_IN_ACCOUNT_TOKEN = new AccessToken("stub-twitter-token", "stub-twitter-secret");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected;

	public TwitterSocialNetwork(Fragment fragment, String consumerKey, String consumerSecret, String redirectURL) {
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
