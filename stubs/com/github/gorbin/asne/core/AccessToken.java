// Stand-in for ASNE's com.github.gorbin.asne.core.AccessToken (Android Social Networks Extended, a
// sign-in library that no registry serves): a network's token and, where it has one, its secret.
package com.github.gorbin.asne.core;

public class AccessToken {
	public final String token;
	public final String secret;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}
}
