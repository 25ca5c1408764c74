// Stand-in for Google Play services' com.google.android.gms.common.api.Api (a sign-in service, not
// served whole): an API a GoogleApiClient is built with, which calls through that API require.
package com.google.android.gms.common.api;

public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
