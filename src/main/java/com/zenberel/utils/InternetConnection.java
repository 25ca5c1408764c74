package com.zenberel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavex.base.R;

public class InternetConnection {

	/**
	 * Returns true, after telling the user, when there is no network; false and silent otherwise.
	 */
	public static boolean notifyUserIfNoConnection(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return false;
		}
		MessageBox.show(ctx, R.string.error, R.string.no_internet_connection);
		return true;
	}
}
