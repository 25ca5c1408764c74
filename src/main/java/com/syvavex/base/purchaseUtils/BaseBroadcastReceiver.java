/*
 * Every broadcast this receiver gets, whatever its intent, becomes one receivedBroadcast call.
 * Which actions arrive depends on the filter it is registered with.
 */
package com.syvavex.base.purchaseUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the store's "purchases updated" broadcast on to its listener. */
public class BaseBroadcastReceiver extends BroadcastReceiver {
	public interface BaseBroadcastListener {
		void receivedBroadcast();
	}

	private final BaseBroadcastListener mListener;

	public BaseBroadcastReceiver(BaseBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.receivedBroadcast();
	}
}
