// Stand-in for ASNE's com.github.gorbin.asne.core.SocialNetworkManager (not served): the androidx
// Fragment that holds the networks, hands them its lifecycle and activity results, and tells its
// listener once the networks are created.
package com.github.gorbin.asne.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class SocialNetworkManager extends Fragment {
	public interface OnInitializationCompleteListener {
		void onSocialNetworkManagerInitialized();
	}

	private final Map<Integer, SocialNetwork> mSocialNetworksMap = new HashMap<>();
	private OnInitializationCompleteListener mOnInitializationCompleteListener;

	/**
	 * A network whose ID is already held replaces the earlier one in this stub, whereas ASNE
	 * throws SocialNetworkException.
	 */
	public void addSocialNetwork(SocialNetwork socialNetwork) {
		mSocialNetworksMap.put(socialNetwork.getID(), socialNetwork);
	}

	public SocialNetwork getSocialNetwork(int id) {
		SocialNetwork socialNetwork = mSocialNetworksMap.get(id);
		if (socialNetwork == null) {
			throw new SocialNetworkException("No social network with id " + id);
		}
		return socialNetwork;
	}

	public void setOnInitializationCompleteListener(OnInitializationCompleteListener onInitializationCompleteListener) {
		mOnInitializationCompleteListener = onInitializationCompleteListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (SocialNetwork socialNetwork : mSocialNetworksMap.values()) {
			socialNetwork.onCreate(savedInstanceState);
		}
		if (mOnInitializationCompleteListener != null) {
			mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		for (SocialNetwork socialNetwork : mSocialNetworksMap.values()) {
			socialNetwork.onStart();
		}
	}

	@Override
	public void onStop() {
		for (SocialNetwork socialNetwork : mSocialNetworksMap.values()) {
			socialNetwork.onStop();
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (SocialNetwork socialNetwork : mSocialNetworksMap.values()) {
			socialNetwork.onActivityResult(requestCode, resultCode, data);
		}
	}
}
