// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (a sign-in service,
// not served). The device holds the single stand-in Google account, STAND_IN_ACCOUNT_NAME; an empty
// account name is refused by android.accounts.Account, as in the real call, and any other name is
// unknown. For the scope "audience:server:client_id:<server client id>" it grants that account's id
// token, which the stand-in HTTP server knows (login param googletokenid). It grants no other scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static final String STAND_IN_ACCOUNT_NAME = "samsocial@gmail.example";
	public static final String STAND_IN_ID_TOKEN = "stub-google-id-token";
	private static final String ID_TOKEN_SCOPE = "audience:server:client_id:";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		if (!new Account(accountName, "com.google").name.equals(STAND_IN_ACCOUNT_NAME)) {
			throw new GoogleAuthException("BadUsername");
		}
		if (scope.startsWith(ID_TOKEN_SCOPE) && scope.length() > ID_TOKEN_SCOPE.length()) {
			return STAND_IN_ID_TOKEN;
		}
		throw new GoogleAuthException("Scope not granted to the stand-in account: " + scope);
	}
}
