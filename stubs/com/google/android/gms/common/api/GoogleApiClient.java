// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (a sign-in
// service, not served whole). connect() signs in the single stand-in Google account: it reports
// onConnected to the connection callbacks on the main thread, as the real client does. Calls through
// an API (Plus.AccountApi) need it added to the builder.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks connectionCallbacks;
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			this.connectionCallbacks = connectedListener;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(connectionCallbacks, apis);
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks connectionCallbacks;
	private final List<Api> apis;
	private boolean connecting;
	private boolean connected;
	private final Runnable finishConnect = new Runnable() {
		@Override
		public void run() {
			connecting = false;
			connected = true;
			connectionCallbacks.onConnected(null);
		}
	};

	private GoogleApiClient(ConnectionCallbacks connectionCallbacks, List<Api> apis) {
		this.connectionCallbacks = connectionCallbacks;
		this.apis = apis;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasConnectedApi(Api api) {
		return connected && apis.contains(api);
	}

	public void connect() {
		if (connecting || connected) {
			return;
		}
		connecting = true;
		mainHandler.post(finishConnect);
	}

	public void disconnect() {
		mainHandler.removeCallbacks(finishConnect);
		connecting = false;
		connected = false;
	}
}
