// Stand-in for the app store's in-app billing service (the store app's billing interface, which
// cannot be had here). It keeps the store's side in this process: the product list with prices,
// the items the account owns, purchases and consumption. It answers unpaid unless a test sets paid.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService {
	// response codes
	public static final int OK = 0;
	public static final int NOT_PAID = 1;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_UNAVAILABLE = 4;
	public static final int ERROR = 6;
	public static final int ITEM_ALREADY_OWNED = 7;
	public static final int ITEM_NOT_OWNED = 8;

	// extras of the purchase screen's request and result
	public static final String SKU = "sku";
	public static final String PACKAGE = "package";
	public static final String PAYLOAD = "payload";
	public static final String RESPONSE = "response";
	public static final String PURCHASE = "purchase";

	/** Whether purchases get paid. Off (unpaid) unless a test switches it on. */
	public static boolean paid = false;

	// the store's products (consumable items) and their prices
	private static final Map<String, String> prices = new LinkedHashMap<String, String>();
	static {
		prices.put("game6_tickets_2", "$1.99");
		prices.put("game6_tickets_7", "$5.99");
	}

	// purchase JSON of the owned items, by SKU, and their SKUs by purchase token
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static final Map<String, String> tokens = new LinkedHashMap<String, String>();

	private BillingService() {
	}

	/** OK for the item types the store sells ("inapp") and supports ("subs"). */
	public static int isBillingSupported(String type) {
		return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	/** The purchase JSON of every owned item. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<String>(owned.values());
	}

	/** Details JSON (productId, type, price) of those SKUs the store sells. */
	public static synchronized List<String> getSkuDetails(List<String> skus) throws JSONException {
		List<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (prices.containsKey(sku)) {
				details.add(new JSONObject().put("productId", sku).put("type", "inapp")
						.put("price", prices.get(sku)).toString());
			}
		}
		return details;
	}

	/** The intent of the store's purchase screen, to start for a result. */
	public static Intent getBuyIntent(Context context, String sku, String payload) {
		return new Intent(context, PurchaseActivity.class).putExtra(SKU, sku)
				.putExtra(PACKAGE, context.getPackageName()).putExtra(PAYLOAD, payload);
	}

	/** Buys the SKU: the result data holds the response and, when paid, the purchase JSON. */
	static synchronized Intent buy(String packageName, String sku, String payload) throws JSONException {
		Intent data = new Intent();
		if (!prices.containsKey(sku)) {
			return data.putExtra(RESPONSE, ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return data.putExtra(RESPONSE, ITEM_ALREADY_OWNED);
		}
		if (!paid) {
			return data.putExtra(RESPONSE, NOT_PAID);
		}
		String token = UUID.randomUUID().toString();
		String purchase = new JSONObject().put("orderId", "STANDIN." + UUID.randomUUID())
				.put("packageName", packageName).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		owned.put(sku, purchase);
		tokens.put(token, sku);
		return data.putExtra(RESPONSE, OK).putExtra(PURCHASE, purchase);
	}

	/** Uses up the owned item with this purchase token. */
	public static synchronized int consume(String token) {
		String sku = tokens.remove(token);
		if (sku == null) {
			return ITEM_NOT_OWNED;
		}
		owned.remove(sku);
		return OK;
	}
}
