/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw text. A missing productId
 * or purchaseToken throws JSONException, so no Purchase exists without both.
 */
package com.syvavex.base.purchaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (its original JSON is the receipt). */
public class Purchase {
	final String mItemType;
	final String mOriginalJson;
	final String mSku;
	final String mDeveloperPayload;
	final String mToken;

	Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		// optString gives an empty string when the payload is absent, so this field is never null.
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mOriginalJson;
	}
}
