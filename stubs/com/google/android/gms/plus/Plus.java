// Stand-in for Google Play services' com.google.android.gms.plus.Plus (a sign-in service, not
// served): Plus.API and its AccountApi, which need a client connected with that API, as the real
// ones do. The account is the single stand-in Google account the client signs in; the stand-in's
// account chooser has only that one to pick, so after clearDefaultAccount the next connect signs it
// in again.
package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Api API = new Api("Plus.API");

	public static final Account AccountApi = new Account() {
		@Override
		public String getAccountName(GoogleApiClient googleApiClient) {
			connected(googleApiClient);
			return GoogleAuthUtil.STAND_IN_ACCOUNT_NAME;
		}

		@Override
		public void clearDefaultAccount(GoogleApiClient googleApiClient) {
			connected(googleApiClient);
		}
	};

	private Plus() {
	}

	private static void connected(GoogleApiClient googleApiClient) {
		if (!googleApiClient.hasConnectedApi(API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with " + API);
		}
	}
}
