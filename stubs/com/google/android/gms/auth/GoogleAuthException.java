// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (a sign-in
// service; play-services-auth is not served with what it needs): a failed token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String msg) {
		super(msg);
	}
}
