// Stand-in for Google Play services' com.google.android.gms.plus.Account (a sign-in service, not
// served): the signed-in account of a client connected with Plus.API.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
	String getAccountName(GoogleApiClient googleApiClient);

	void clearDefaultAccount(GoogleApiClient googleApiClient);
}
