// Stand-in for ASNE's Twitter network (com.github.gorbin.asne.twitter.TwitterSocialNetwork), a
// sign-in service that no registry serves. Logging in signs in the single stand-in Twitter account;
// its access token is "stub-twitter-token" with secret "stub-twitter-secret", which the stand-in HTTP
// server knows (login params twittertoken / twittersecret).
package com.github.gorbin.asne.twitter;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.StandInAccountNetwork;

public class TwitterSocialNetwork extends StandInAccountNetwork {
	public static final int ID = 1;

	public TwitterSocialNetwork(Fragment fragment, String consumerKey, String consumerSecret, String redirectURL) {
		super(fragment, ID, new AccessToken("stub-twitter-token", "stub-twitter-secret"));
	}
}
