// Stand-in for the ad SDK's interstitial com.adsdk.sdk.AdManager (MobFox), which no registry serves.
// Every request answers that no ad was found, through the listener, on the main thread.
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.noAdFound();
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	// Nothing is ever loaded, so there is nothing to show.
	public void showAd() {
	}
}
