/*
 * Parses productId and price from the store's JSON; if either is missing it throws JSONException.
 * The price is kept as text.
 */
package com.syvavex.base.purchaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
	final String mSku;
	final String mPrice;

	SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
