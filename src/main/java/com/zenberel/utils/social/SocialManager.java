package com.zenberel.utils.social;

import android.Manifest;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.authorization.SocialAuthActivity;

import java.util.ArrayList;

/**
 * Runs a social-network log-in for SocialAuthActivity through the ASNE networks 1 (Twitter), 3
 * (Google) and 4 (Facebook), held by a SocialNetworkManager fragment tagged "soc_network_tag".
 * A log-in hands the network's access token and secret (Google: the id token, no secret) to
 * onLoginSuccess.
 */
public class SocialManager {

	public interface SocialManagerOnCompleteListener {
		void onLoginSuccess(int socialNetwork, String token, String secret);

		void onLoginError();

		void onNetworksInitialized();
	}

	private static final String SOCIAL_NETWORK_TAG = "soc_network_tag";
	private static final int RC_PERMISSION_ACCOUNTS = 3;

	private final SocialNetworkManager socialNetworkManager;
	private final SocialManagerOnCompleteListener listener;

	public SocialManager(final FragmentActivity activity, SocialManagerOnCompleteListener listener) {
		this.listener = listener;
		BaseApplication application = BaseApplication.getInstance();
		socialNetworkManager = new SocialNetworkManager();
		socialNetworkManager.addSocialNetwork(new TwitterSocialNetwork(socialNetworkManager, application.getTwitterKey(),
				application.getTwitterSecretKey(), application.getTwitterRedirectURI()));
		socialNetworkManager.addSocialNetwork(new ZenberelGooglePlusSocialNetwork(socialNetworkManager, activity));
		socialNetworkManager.addSocialNetwork(new FacebookSocialNetwork(socialNetworkManager, new ArrayList<String>()));
		socialNetworkManager.setOnInitializationCompleteListener(new SocialNetworkManager.OnInitializationCompleteListener() {
			@Override
			public void onSocialNetworkManagerInitialized() {
				// Google is reached through the accounts permission: the activity logs in to it
				// from onRequestPermissionsResult with this request code.
				if (activity.getIntent().getIntExtra(SocialAuthActivity.PARAM_SOCIAL_ID, 0) == ZenberelGooglePlusSocialNetwork.ID) {
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.GET_ACCOUNTS }, RC_PERMISSION_ACCOUNTS);
				}
				SocialManager.this.listener.onNetworksInitialized();
			}
		});
		activity.getSupportFragmentManager().beginTransaction().add(socialNetworkManager, SOCIAL_NETWORK_TAG).commit();
	}

	public void logoutFromNetwork(int networkId) {
		socialNetworkManager.getSocialNetwork(networkId).logout();
	}

	public void authViaNetwork(int networkId) {
		socialNetworkManager.getSocialNetwork(networkId).requestLogin(new AuthListener());
	}

	/**
	 * Asks a logged-in network for its token and passes it on; any error of either step is a
	 * login error.
	 */
	private class AuthListener implements OnLoginCompleteListener, OnRequestAccessTokenCompleteListener {
		@Override
		public void onLoginSuccess(int socialNetworkID) {
			SocialNetwork socialNetwork = socialNetworkManager.getSocialNetwork(socialNetworkID);
			if (socialNetwork instanceof ZenberelGooglePlusSocialNetwork) {
				((ZenberelGooglePlusSocialNetwork) socialNetwork).requestIdToken(this);
			} else {
				socialNetwork.requestAccessToken(this);
			}
		}

		@Override
		public void onRequestAccessTokenComplete(int socialNetworkID, AccessToken accessToken) {
			listener.onLoginSuccess(socialNetworkID, accessToken.token, accessToken.secret);
		}

		@Override
		public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
			listener.onLoginError();
		}
	}
}
