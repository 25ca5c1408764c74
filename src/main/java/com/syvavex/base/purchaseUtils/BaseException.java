package com.syvavex.base.purchaseUtils;

/** Thrown when the store's answer to a billing query cannot be read. */
public class BaseException extends Exception {
	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
