package com.syvavex.base.purchaseUtils;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases and the product details got from the store, by SKU. */
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	/** The purchase of an owned SKU, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** The details of a SKU, or null if the store does not know it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
