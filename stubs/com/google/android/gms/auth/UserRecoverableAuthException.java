// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (a
// sign-in service, not served): a token request the user can fix by the screen its intent opens.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
