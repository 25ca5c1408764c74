// Stand-in for the app store's purchase screen (part of the store's billing service): it buys the
// requested item from the BillingService stand-in and returns the store's answer as its result.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setResult(RESULT_OK, BillingService.buy(getIntent().getStringExtra(BillingService.PACKAGE),
					getIntent().getStringExtra(BillingService.SKU), getIntent().getStringExtra(BillingService.PAYLOAD)));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		finish();
	}
}
