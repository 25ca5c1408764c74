// Stand-in for ASNE's Facebook network (com.github.gorbin.asne.facebook.FacebookSocialNetwork), a
// sign-in service that no registry serves. Logging in signs in the single stand-in Facebook account;
// its access token is "stub-facebook-token" (secret ""), which the stand-in HTTP server knows (login
// param fbtoken).
package com.github.gorbin.asne.facebook;

import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.StandInAccountNetwork;

import java.util.List;

public class FacebookSocialNetwork extends StandInAccountNetwork {
	public static final int ID = 4;

	public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
		super(fragment, ID, new AccessToken("stub-facebook-token", ""));
	}
}
