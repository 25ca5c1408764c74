package com.syvavex.base.purchaseUtils;

import com.android.vending.billing.BillingService;

/** The outcome of a billing operation: the store's response code and a message for the user. */
public class BaseResult {
	final int mResponse;
	final String mMessage;

	BaseResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == BillingService.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ")";
	}
}
