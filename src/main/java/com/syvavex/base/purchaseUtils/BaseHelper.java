package com.syvavex.base.purchaseUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's billing service: setup, inventory (owned purchases and SKU details), the
 * purchase flow, which ends through the calling activity's onActivityResult and
 * handleActivityResult, and consumption. One async operation runs at a time; listeners are called
 * on the main thread.
 */
public class BaseHelper {
	static final String TAG = "BaseHelper";

	public interface OnBaseSetupFinishedListener {
		void onBaseSetupFinished(BaseResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(BaseResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BaseResult result);
	}

	public interface OnBasePurchaseFinishedListener {
		void onBasePurchaseFinished(BaseResult result, Purchase info);
	}

	/** Thrown when an async operation is started (or the helper disposed) while another one runs. */
	public static class BaseAsyncInProgressException extends Exception {
		public BaseAsyncInProgressException(String message) {
			super(message);
		}
	}

	final Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mDebugLog;
	// the async operation in progress, or null
	String mAsyncOperation;

	// the purchase flow waiting for its activity result
	int mRequestCode;
	String mPurchasingItemType;
	OnBasePurchaseFinishedListener mPurchaseListener;

	/** The store stand-in does not sign purchases, so the public key is not used. */
	public BaseHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnBaseSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mHandler.post(new Runnable() {
			public void run() {
				int response = BillingService.isBillingSupported("inapp");
				listener.onBaseSetupFinished(new BaseResult(response, response == BillingService.OK
						? "Setup successful." : "In-app billing is not supported."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return BillingService.isBillingSupported("subs") == BillingService.OK;
	}

	/** The owned in-app items and, if asked, the details of those and of moreItemSkus. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws BaseException {
		Inventory inv = new Inventory();
		try {
			for (String json : BillingService.getPurchases()) {
				Purchase purchase = new Purchase("inapp", json);
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			if (querySkuDetails) {
				List<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
				if (moreItemSkus != null) skus.addAll(moreItemSkus);
				for (String json : BillingService.getSkuDetails(skus)) {
					SkuDetails details = new SkuDetails(json);
					inv.mSkuMap.put(details.mSku, details);
				}
			}
		} catch (JSONException e) {
			throw new BaseException("Cannot read the store's inventory answer.", e);
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws BaseAsyncInProgressException {
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			public void run() {
				BaseResult result = new BaseResult(BillingService.OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(true, null, null);
				} catch (BaseException e) {
					result = new BaseResult(BillingService.ERROR, e.getMessage());
				}
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** Starts the store's purchase screen for a result with requestCode; handleActivityResult ends the flow. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
			OnBasePurchaseFinishedListener listener, String extraData) throws BaseAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		logDebug("Launching purchase flow for " + sku + ", request code " + requestCode);
		mRequestCode = requestCode;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;
		act.startActivityForResult(BillingService.getBuyIntent(act, sku, extraData), requestCode);
	}

	/** Ends the purchase flow with the store screen's result; false if requestCode is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		flagEndAsync();
		int response = data == null ? BillingService.NOT_PAID : data.getIntExtra(BillingService.RESPONSE, BillingService.NOT_PAID);
		logDebug("Purchase result: activity result " + resultCode + ", response " + response);
		if (response != BillingService.OK) {
			mPurchaseListener.onBasePurchaseFinished(new BaseResult(response, describe(response)), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(mPurchasingItemType, data.getStringExtra(BillingService.PURCHASE));
			mPurchaseListener.onBasePurchaseFinished(new BaseResult(response, "Purchase successful."), purchase);
		} catch (JSONException e) {
			mPurchaseListener.onBasePurchaseFinished(new BaseResult(BillingService.ERROR, "Cannot read the purchase data."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws BaseAsyncInProgressException {
		flagStartAsync("consume");
		mHandler.post(new Runnable() {
			public void run() {
				int response = BillingService.consume(purchase.mToken);
				logDebug("Consumed " + purchase.getSku() + ": response " + response);
				flagEndAsync();
				listener.onConsumeFinished(purchase, new BaseResult(response, response == BillingService.OK
						? "Successful consume of sku " + purchase.getSku() : describe(response)));
			}
		});
	}

	void flagStartAsync(String operation) throws BaseAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new BaseAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	/** Drops the answers still to come; refused while an async operation runs. */
	public void dispose() throws BaseAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new BaseAsyncInProgressException("Can't dispose because " + mAsyncOperation + " is in progress.");
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	static String describe(int response) {
		switch (response) {
		case BillingService.NOT_PAID:
			return "Payment not made";
		case BillingService.ITEM_UNAVAILABLE:
			return "Item unavailable";
		case BillingService.ITEM_ALREADY_OWNED:
			return "Item already owned";
		case BillingService.ITEM_NOT_OWNED:
			return "Item not owned";
		default:
			return "Error";
		}
	}
}
