// Stand-in for ASNE's com.github.gorbin.asne.core.SocialNetworkException (not served): a request a
// network cannot serve.
package com.github.gorbin.asne.core;

public class SocialNetworkException extends RuntimeException {
	public SocialNetworkException(String message) {
		super(message);
	}
}
