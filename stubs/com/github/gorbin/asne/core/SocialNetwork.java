// Stand-in for ASNE's com.github.gorbin.asne.core.SocialNetwork (Android Social Networks Extended, a
// sign-in library that no registry serves), based on androidx.fragment.app.Fragment: one network,
// driven by the SocialNetworkManager fragment that holds it. A request keeps its listener in
// mLocalListeners under its request id until the network answers. Posting and friend requests are
// not served by the stand-in.
package com.github.gorbin.asne.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.listener.OnCheckIsFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAddFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestRemoveFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class SocialNetwork {
	public static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
	public static final String REQUEST_ACCESS_TOKEN = "SocialNetwork.REQUEST_ACCESS_TOKEN";
	public static final String REQUEST_GET_CURRENT_PERSON = "SocialNetwork.REQUEST_GET_CURRENT_PERSON";
	public static final String REQUEST_GET_PERSON = "SocialNetwork.REQUEST_GET_PERSON";
	public static final String REQUEST_GET_FRIENDS = "SocialNetwork.REQUEST_GET_FRIENDS";
	private static final String SHARED_PREFERENCES_NAME = "social_networks";

	protected Fragment mSocialNetworkManager;
	protected SharedPreferences mSharedPreferences;
	protected Map<String, SocialNetworkListener> mLocalListeners = new HashMap<>();

	protected SocialNetwork(Fragment fragment) {
		mSocialNetworkManager = fragment;
	}

	protected SocialNetwork(Fragment fragment, Context context) {
		this(fragment);
		mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public abstract int getID();

	public abstract boolean isConnected();

	public abstract void logout();

	public abstract AccessToken getAccessToken();

	public void onCreate(Bundle savedInstanceState) {
		if (mSharedPreferences == null) {
			mSharedPreferences = mSocialNetworkManager.getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void requestLogin(OnLoginCompleteListener onLoginCompleteListener) {
		mLocalListeners.put(REQUEST_LOGIN, onLoginCompleteListener);
	}

	public void requestAccessToken(OnRequestAccessTokenCompleteListener onRequestAccessTokenCompleteListener) {
		mLocalListeners.put(REQUEST_ACCESS_TOKEN, onRequestAccessTokenCompleteListener);
	}

	/**
	 * Only records the listener: no network in these stubs overrides this, the get-person or the
	 * get-friends request, so the listener is never called, unlike a real ASNE network, which
	 * answers the request.
	 */
	public void requestCurrentPerson(OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
		mLocalListeners.put(REQUEST_GET_CURRENT_PERSON, onRequestSocialPersonCompleteListener);
	}

	/**
	 * The user ID is ignored in this stub.
	 */
	public void requestSocialPerson(String userID, OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
		mLocalListeners.put(REQUEST_GET_PERSON, onRequestSocialPersonCompleteListener);
	}

	public void requestGetFriends(OnRequestGetFriendsCompleteListener onRequestGetFriendsCompleteListener) {
		mLocalListeners.put(REQUEST_GET_FRIENDS, onRequestGetFriendsCompleteListener);
	}

	/**
	 * Throws in this stub, whereas ASNE's Facebook and Twitter networks carry out posting.
	 */
	public void requestPostMessage(String message, OnPostingCompleteListener onPostingCompleteListener) {
		throw new SocialNetworkException("requestPostMessage is not served by the stand-in");
	}

	public void requestPostPhoto(File photo, String message, OnPostingCompleteListener onPostingCompleteListener) {
		throw new SocialNetworkException("requestPostPhoto is not served by the stand-in");
	}

	public void requestPostLink(Bundle bundle, String message, OnPostingCompleteListener onPostingCompleteListener) {
		throw new SocialNetworkException("requestPostLink is not served by the stand-in");
	}

	public void requestCheckIsFriend(String userID, OnCheckIsFriendCompleteListener onCheckIsFriendCompleteListener) {
		throw new SocialNetworkException("requestCheckIsFriend is not served by the stand-in");
	}

	public void requestAddFriend(String userID, OnRequestAddFriendCompleteListener onRequestAddFriendCompleteListener) {
		throw new SocialNetworkException("requestAddFriend is not served by the stand-in");
	}

	public void requestRemoveFriend(String userID, OnRequestRemoveFriendCompleteListener onRequestRemoveFriendCompleteListener) {
		throw new SocialNetworkException("requestRemoveFriend is not served by the stand-in");
	}
}
