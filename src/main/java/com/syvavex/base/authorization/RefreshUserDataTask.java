package com.syvavex.base.authorization;

import android.app.Activity;
import android.os.AsyncTask;

import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.MessageBox;

import java.util.Map;

/**
 * Loads the account data. The listener gets the raw reply, whatever its code; the current user then
 * takes the same reply, so its avatar and balance follow. A failed request shows the try-again message.
 */
public class RefreshUserDataTask extends AsyncTask<Void, Void, Map<String, String>> {

	public interface OnRefreshUserDataListener {
		void onRefreshSuccess(Map<String, String> result);
	}

	private Activity activity;
	private OnRefreshUserDataListener listener;

	public RefreshUserDataTask(Activity activity, OnRefreshUserDataListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> doInBackground(Void... params) {
		try {
			return ApiWrapper.requestAction("account", null);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);
		if (result == null) {
			MessageBox.show(activity, R.string.error, R.string.try_again);
			return;
		}
		listener.onRefreshSuccess(result);

		User user = User.getCurrentUser();
		if (user != null) {
			user.updateFrom(result);
		}
	}
}
