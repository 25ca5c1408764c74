/*
 * Drives the purchase of consumable ticket packs (2 or 7 tickets) through an in-app billing helper
 * and credits them through a remote server. The constructor stores the context and activity in
 * static fields and starts asynchronous helper setup. On success it registers a purchases-updated
 * receiver and queries inventory. The inventory listener consumes an owned pack or, when none is
 * owned, enters buyTickets. buyTickets checks the account, then asks the server through
 * canBuyTickets, and on approval purchaseTickets lets the user pick a pack and launches the
 * purchase flow. The host activity must forward onActivityResult to onBaseActivityResult so the
 * purchase listener can consume the pack and post its receipt via addTickets.
 */
package com.syvavex.base.purchaseUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.SignatureActivity;
import com.syvavex.base.manageaccount.BalanceActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.ContactUsActivity;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.SharedHTTPClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Nearly all state is static, so constructing a second PurchaseHelper replaces the context,
 * activity and helper seen by every listener and static method; only mBroadcastReceiver belongs to
 * the instance.
 */
public class PurchaseHelper {
	/**
	 * Set only by the constructor and read by setup, dialogs and activity starts, so static entry
	 * points such as buyTickets need an instance to have been created first.
	 */
	static Context mContext;
	/**
	 * Hosts the purchase flow, alerts and toasts; its isFinishing result decides whether dialogs
	 * are shown, and addTickets checks its type to pick the screen to leave.
	 */
	static Activity mActivity;
	
	// Debug tag, for logging
    static final String TAG = "ContentValues";
    
    // SKUs for the ticket packs (consumable)
    static final String SKU_2_TICKETS = "game6_tickets_2";
    static final String SKU_7_TICKETS = "game6_tickets_7";
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * The two choice fields are filled by purchaseTickets just before its dialog is built, and the
     * selection is written by the dialog's list taps; after a launch all three are reset to empty,
     * and an empty selection falls back to the first choice.
     */
    static String mFirstChoiceSku = "";
    static String mSecondChoiceSku = "";
    static String mSelectedSubscriptionPrompt = "";
    
    // The helper object
    static BaseHelper mHelper;
    /**
     * Stays null until setup succeeds; afterwards it is unregistered when a purchase is cancelled
     * and when this object is finalized, and it is cleared when unregistering throws.
     */
    BaseBroadcastReceiver mBroadcastReceiver;
    
    
    /**
     * Context and activity are stored before setup starts because the setup callback and the
     * listeners it triggers read them.
     */
    public PurchaseHelper(Context context, Activity activity, String publicKey){
    	mContext = context;
    	mActivity = activity;
    	setUpPurchaseHelper(publicKey);
    	Log.d(TAG, "Purchase helper created.");
    }
    
    /**
     * The argument is handed to BaseHelper as the key for checking signatures; setup completes
     * later on the listener, not before this method returns.
     */
    void setUpPurchaseHelper(String iap){
    	// Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating Base helper.");
        mHelper = new BaseHelper(mContext, iap);

        // enable debug logging (for a production application, you should set this to false)
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new BaseHelper.OnBaseSetupFinishedListener() {
            public void onBaseSetupFinished(BaseResult result) {
                Log.d(TAG, "Setup finished.");

                // On failure the method complains and returns before registering the receiver or
                // querying inventory, so no purchase path starts from this setup.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IABUtil is set up,
                // but before the first inventory query.
                mBroadcastReceiver = new BaseBroadcastReceiver(new BaseBroadcastReceiver.BaseBroadcastListener() {
                	// Each purchases-updated broadcast re-runs the same inventory query, so
                	// mGotInventoryListener runs again and can consume a newly owned pack.
                	public void receivedBroadcast() {
                        Log.d(TAG, "Received broadcast notification. Querying inventory.");
                        try {
							mHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (BaseHelper.BaseAsyncInProgressException e) {
							// The query is not retried; the next broadcast is the only later
							// trigger for another query from here.
							complain("Error querying inventory. Another async operation in progress.");
						}
                    }
                });
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IABUtil is running fine and IAP is ready to go.

                // Query inventory for valuables
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
					// This first query decides what happens right after setup: an owned pack gets
					// consumed, otherwise the buy path starts through buyTickets.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (BaseHelper.BaseAsyncInProgressException e) {
					complain("Error querying inventory. Another async operation in progress.");
				}
            }
        });
    }
    
 // Listener that's called when we finish querying the items and subscriptions we own
    static BaseHelper.QueryInventoryFinishedListener mGotInventoryListener = new BaseHelper.QueryInventoryFinishedListener() {
        // The 2-ticket pack is checked first; if both packs are owned, only the 2-ticket one is
        // consumed in this pass and the 7-ticket one waits for a later query.
        public void onQueryInventoryFinished(BaseResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // An owned ticket pack is consumed; otherwise the purchase is started.
            Purchase tickets2 = inventory.getPurchase(SKU_2_TICKETS);
            Purchase tickets7 = inventory.getPurchase(SKU_7_TICKETS);
            if (tickets2 != null) {
                Log.d(TAG, "User has bought 2 tickets ");
                try {
					// Consumption reports back through mConsumeFinishedListener, which only
					// surfaces failures.
					mHelper.consumeAsync(inventory.getPurchase(SKU_2_TICKETS), mConsumeFinishedListener);
				} catch (BaseHelper.BaseAsyncInProgressException e) {
					complain("Error consuming product. Another async operation in progress.");
				}
                // Returning here keeps an owned pack from also starting a new purchase.
                return;
            }
            
            else if (tickets7 != null) {
                Log.d(TAG, "User has bought 7 tickets ");
                try {
					mHelper.consumeAsync(inventory.getPurchase(SKU_7_TICKETS), mConsumeFinishedListener);
				} catch (BaseHelper.BaseAsyncInProgressException e) {
					complain("Error consuming product. Another async operation in progress.");
				}
                return;
            }
            
            else {
            	Log.d(TAG, "User could not bought tickets ");
            	// buyTickets may only show a dialog or start background work, so it returns before
            	// the user has bought anything.
            	buyTickets();
            }
            
            // Reached only in the no-pack branch, since both consume branches return early.
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    
 // Callback for when a purchase is finished
    static BaseHelper.OnBasePurchaseFinishedListener mPurchaseFinishedListener = new BaseHelper.OnBasePurchaseFinishedListener() {
        // Steps run in order: disposal check, failure check, payload check, then action by SKU; a
        // purchase whose SKU is neither pack passes all checks and then does nothing.
        public void onBasePurchaseFinished(BaseResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            // verifyDeveloperPayload returns true for every purchase, so this branch never fires
            // with the current method.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_2_TICKETS)) {
                // bought the 2 tickets. add 2 to actual tickets.
                Log.d(TAG, "Purchase 2 tickets. Congratulating user.");
                try {
					// consumeAsync returns before consumption finishes, so addTickets on the next
					// line starts without waiting for the consume result.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (BaseHelper.BaseAsyncInProgressException e) {
					// Here the error is only printed, with no alert; the pack stays owned until a
					// later inventory query consumes it, and the receipt is still sent on the next
					// line.
					e.printStackTrace();
				}
                // The purchase's original JSON is the receipt that addTickets URL-encodes and
                // posts to the server.
                new addTickets().execute(purchase.getOriginalJson());
                
            } 
            
            else if (purchase.getSku().equals(SKU_7_TICKETS)) {
                // bought the 7 tickets. add 7 to actual tickets.
                Log.d(TAG, "Purchase 7 tickets. Congratulating user.");
                try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (BaseHelper.BaseAsyncInProgressException e) {
					e.printStackTrace();
				}
                new addTickets().execute(purchase.getOriginalJson());
            }
        }
    };
    
    
    /**
     * Success needs no action here because the server credit is requested separately by
     * addTickets; only a failed consume produces an alert.
     */
    static BaseHelper.OnConsumeFinishedListener mConsumeFinishedListener = new BaseHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, BaseResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error consuming product: " + result);
            }
        }
    };
    
    
    /**
     * Logs at error level and then shows the same text, prefixed with "Error: ", through alert.
     */
    static void complain(String message) {
        Log.e(TAG, "**** Tabletop Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog is built on mActivity, and the OK button with a null listener only dismisses it.
     */
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        // When the activity is finishing the message appears only in the log.
        if(!mActivity.isFinishing()) bld.create().show();
    }
    
    /** Verifies the developer payload of a purchase. The payload is not checked; every purchase is accepted. */
    static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }
    
    /**
     * Three-way gate. A user lacking either email confirmation or VIP status gets the registration
     * dialog. Otherwise a user needing a signature is sent to SignatureActivity. Only the
     * remaining users reach the server check. For example, a VIP with an unconfirmed email gets
     * the dialog, whose OK opens ConfirmSignupActivity.
     */
    public static void buyTickets(){
		User currentUser = User.getCurrentUser();
		if (!currentUser.isEmailConfirmed() || !currentUser.isVip()) {
			showFullRegistrationRequaredDialog(mContext);
		} else if(currentUser.needsSignature()){
			Intent intent=new Intent(mContext, SignatureActivity.class);
			mContext.startActivity(intent);
		} else {
			new canBuyTickets().execute();
		}
	}
    
    /**
     * The OK handler re-reads the current user at click time, and VIP status is tested first, so a
     * user lacking both goes to VipSignupActivity. The two targets receive the login under
     * different extra keys, "login" and "username".
     */
    public static void showFullRegistrationRequaredDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.main_menu_full_registration_requared);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!User.getCurrentUser().isVip()){
							Intent intent=new Intent(context, VipSignupActivity.class);
							intent.putExtra("login", User.getCurrentUser().getUser());
							intent.putExtra("password", User.getCurrentUser().getPassword());
							context.startActivity(intent);
						}
						else if (!User.getCurrentUser().isEmailConfirmed()) {
							Intent intent = new Intent(context,
									ConfirmSignupActivity.class);
							intent.putExtra("username", User.getCurrentUser().getUser());
							intent.putExtra("password", User.getCurrentUser().getPassword());
							context.startActivity(intent);
							dialog.dismiss();
						}
					}
				});
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();

	}
    
    /**
     * called from onActivityResult()
     * */
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
                // Pass on the activity result to the helper for handling
                if ( requestCode == RC_REQUEST){
                        // Only RESULT_OK is forwarded to the helper, so mPurchaseFinishedListener
                        // runs for completed flows only; cancelled and other codes are handled
                        // locally.
                        if (resultCode == Activity.RESULT_OK){
                                Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
                                
                                // not handling activity results from activities other than the purchase flow
                                if (mHelper == null) return;
                                
                                // Pass on the activity result to the helper for complete the purchase flow.
                                if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                                        // handleActivityResult returns true when it took the
                                        // result; that path leads to mPurchaseFinishedListener.
                                        Log.d(TAG, "onActivityResult handled by IABUtil.");
                                }
                        } else if (resultCode == Activity.RESULT_CANCELED){
                                // Handle when user cancelled the purchase flow before it can be completed.
                                
                                // flag to end an asynchronous operation when activity no longer exists
                                if(mHelper != null) mHelper.flagEndAsync();
                                // If the receiver is no longer registered, unregistering throws
                                // IllegalArgumentException, and the catch then drops the
                                // reference.
                                try {
	                        		if(mBroadcastReceiver != null)
	                        			mActivity.unregisterReceiver(mBroadcastReceiver);
                        		} catch (IllegalArgumentException e) {
                        			// the receiver is not registered any more
                        			mBroadcastReceiver = null;
                        		}
                                // The toast uses mActivity and does not check isFinishing.
                                Toast.makeText(mActivity, "Sorry, you have canceled purchase Subscription.", Toast.LENGTH_SHORT).show();
                        } else if (resultCode == 7){
                                // user has already bought this item earlier
                                Toast.makeText(mActivity, "Item already owned", Toast.LENGTH_SHORT).show();
                                return;
                        } 
                }
        }
    
    /** Disposes the helper and unregisters the broadcast receiver
     * when this object is garbage collected. */
    @Override
    protected void finalize() throws Throwable {
    	// The superclass finalizer runs first. mHelper is set to null on the next lines even if
    	// dispose throws.
    	super.finalize();
    	// very important:
    	if (mHelper != null) {
    		try {
	    		mHelper.dispose();
    		} catch (BaseHelper.BaseAsyncInProgressException e) {
    			e.printStackTrace();
    		}
    	}
        // With mHelper null, any listener still pending returns at its disposal check instead of
        // using a disposed helper.
        mHelper = null;
        try {
    		if(mBroadcastReceiver != null)
    			mActivity.unregisterReceiver(mBroadcastReceiver);
    	} catch (IllegalArgumentException e) {
    		// the receiver is not registered any more
    		mBroadcastReceiver = null;
    	}
    }
    
    /**
     * Check with the server if the client can buy the item or not.
     * @return true if the client can buy the item. False if not.
     */
    protected static Boolean canBuy(){
		// Runs synchronously. A null response or a status outside 200–299 becomes an exception
		// that the catch turns into false. For example, a 302 reply gives false with only a log
		// entry.
		int status;

		try {
			String url = "http://www.tabletop.example/cgi-bin/api.plx";

			String login = User.getCurrentUser().getUser();
			String session = User.getCurrentUser().getSession();

			List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> ();
			nameValuePairs.add(new BasicNameValuePair("usr", login));
			nameValuePairs.add(new BasicNameValuePair("sid", session));
			nameValuePairs.add(new BasicNameValuePair("do", "can_buy"));
			

			// Sends usr, sid and do=can_buy as parameters of a GET through the shared client.
			HttpResponse response = SharedHTTPClient.executeGet(url, nameValuePairs);
			
			if (response == null) {
				throw new Exception("Server haven't responded");
			}
			status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new Exception("Server responded with code " + status);
			}

			String responseString = InputStreamUtils.toString(response.getEntity().getContent());
			com.zenberel.utils.Log.d("Server responded with string: " + responseString);
			JSONObject responseJSON = new JSONObject(responseString);
			// getInt throws when "allowed" is absent, and that also ends in the catch and false.
			if (responseJSON.getInt("allowed") == 1) {
				return true;
			} else {
			    // If "reason" is missing, getString throws and the method returns false without a
			    // message; an empty reason returns false silently.
			    if (responseJSON.getString("reason").length() > 0) {
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setTitle(null);
					builder.setMessage(responseJSON.getString("reason"));
					builder.addOption(mContext.getString(R.string.ok), null);
					builder.addOption(mContext.getString(R.string.contact_us_title), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mActivity,
									ContactUsActivity.class);
							mContext.startActivity(intent);
						}
					});
					
				    // The message is posted through the Messenger singleton, which shows it
				    // instead of a dialog built here, and offers OK plus a contact-us option.
				    Messenger.getInstance().postMessage(builder.create());
			    }
				return false;
			}
		} catch (Exception e) {
			com.zenberel.utils.Log.e("Cannot get if the client can buy tickets or not!", e.toString());
		}
		return false;
	}
    
    /**
     * Checks subscription support first, then synchronously queries details for both SKUs to show
     * localized prices, builds a two-item picker, and launches the chosen pack's purchase flow
     * from its Continue button.
     */
    public static void purchaseTickets(){
        // Subscription purchase methods will not be usable unless device supports Subscriptions
        if(!mHelper.subscriptionsSupported()) {
                complain("Subscriptions not supported on your device yet. Sorry!");
            return;
            }

    	// These defaults stay when the query throws or when either SKU lacks details. Prices are
    	// replaced only when both are present, so one missing detail keeps both defaults.
    	String priceSubsPack1="$2.99";
    	String priceSubsPack3="$9.99";
    	
    	try {
			List<String> SKUs=new ArrayList<String>();
			SKUs.add(SKU_2_TICKETS);
			SKUs.add(SKU_7_TICKETS);
    		// A BaseException here is only printed, and the dialog still opens with the default
    		// prices.
    		Inventory tmpInventory=mHelper.queryInventory(true, SKUs, null);
    		SkuDetails subsPack1=tmpInventory.getSkuDetails(SKU_2_TICKETS);
			SkuDetails subsPack3=tmpInventory.getSkuDetails(SKU_7_TICKETS);
			if(tmpInventory.getSkuDetails(SKU_2_TICKETS)!=null && tmpInventory.getSkuDetails(SKU_7_TICKETS)!=null )
			{
			
				priceSubsPack1=subsPack1.getPrice();
				priceSubsPack3=subsPack3.getPrice();
			}
		} catch (BaseException e) {
			e.printStackTrace();
		}

        // Labels of the ticket packs with their prices
        final CharSequence[] subscriptionPeriodValues = new CharSequence[] {"Set of 2 $Tickets "+priceSubsPack1, "Set of 7 $Tickets "+priceSubsPack3 };

        // Create selection list for the ticket packs
        mFirstChoiceSku=SKU_2_TICKETS;
        mSecondChoiceSku=SKU_7_TICKETS;
        int dialogtitle = R.string.buy_tickets;
        
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);

        dlgBuilder
        	.setTitle(dialogtitle)
        	.setSingleChoiceItems(subscriptionPeriodValues, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
					if(position==0)
						mSelectedSubscriptionPrompt=mFirstChoiceSku;
					else if(position==1)
						mSelectedSubscriptionPrompt=mSecondChoiceSku;
				
				}
        	})
        	.setPositiveButton(R.string.subscription_prompt_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// This fallback makes an untouched dialog buy the preselected 2-ticket pack,
					// matching what the list shows.
					if(TextUtils.isEmpty(mSelectedSubscriptionPrompt))
						mSelectedSubscriptionPrompt=mFirstChoiceSku;

	                // An empty developer payload is used.
	                ArrayList<String> skuList = new ArrayList<String>();
	                Log.d(TAG, "Launching purchase flow for tickets subscription.");
	                try {
						// Launches an "inapp" purchase with an empty payload and RC_REQUEST; the
						// result returns through the host activity's onActivityResult into
						// onBaseActivityResult.
						mHelper.launchPurchaseFlow(mActivity, mSelectedSubscriptionPrompt, "inapp", skuList, RC_REQUEST, mPurchaseFinishedListener, "");
					} catch (BaseHelper.BaseAsyncInProgressException e) {
						complain("Error launching purchase flow. Another async operation in progress.");
					}
					// Cleared whether the launch succeeded or threw, so the next dialog starts
					// with no selection.
					mSelectedSubscriptionPrompt = "";
					mFirstChoiceSku = "";
					mSecondChoiceSku = "";
				}
			})
			.setNegativeButton(R.string.subscription_prompt_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancel only dismisses the dialog; no purchase is launched and the choice
					// fields are not reset.
					Log.e(TAG, "Unknown button clicked in subscription dialog: " + id);
					dialog.dismiss();
				}
			})
        	;

        AlertDialog dlg = dlgBuilder.create();
        
        // The dialog is skipped when the activity is closing, and the purchase then never starts.
        if(!mActivity.isFinishing())
        	dlg.show();	

        // Runs right after the dialog is shown, before the user has chosen anything.
        Log.d(TAG, "Launching purchase flow for product.");
    
    }
    
    /**
     * Posts the receipt form-encoded in the background. Its result string is a server message, a
     * fixed message, or "Executed" on any other path, but onPostExecute ignores it and only
     * decides which screen to leave.
     */
    private static class addTickets extends AsyncTask <String, Void, String> {
		
		public addTickets() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				String url = "http://www.tabletop.example/cgi-bin/api2.plx";
				
				HttpPost httpPost = new HttpPost(url);
				
				String login = User.getCurrentUser().getUser();
				String session = User.getCurrentUser().getSession();
				String receipt = params[0];
				
				// String.valueOf turns a null login, session or receipt into the text "null"
				// rather than throwing, and each value is URL-encoded as UTF-8.
				StringEntity entity = new StringEntity("usr=" + URLEncoder.encode(String.valueOf(login), "UTF-8")
														+ "&sid=" + URLEncoder.encode(String.valueOf(session), "UTF-8")
														+ "&do=google_add_money"
														+ "&receipt=" + URLEncoder.encode(String.valueOf(receipt), "UTF-8"));
				
				httpPost.addHeader("content-type", "application/x-www-form-urlencoded");
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				// A status other than 200, or a body without "code", falls through to the final
				// "Executed".
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseString = EntityUtils.toString(response
							.getEntity());
					JSONObject responseJSON = new JSONObject(responseString);
					if (responseJSON.has("code")) {
						// A non-zero code returns the server's "descr" when present, otherwise the
						// fixed error text; code 0 returns the success text.
						if (responseJSON.getInt("code") != 0) {
							if (responseJSON.has("descr")) {
								return responseJSON.getString("descr");
							}
							return "Something wrong happened while purchasing!";
						} else {
							return "Tickets successfully purchased";
						}
					}
				}
			} 
			catch (Exception e) {
				com.zenberel.utils.Log.e("Cannot update user balance!", e.toString());
			} finally {
				// This finally block logs on every path, including the early returns above.
				com.zenberel.utils.Log.e("success");
			}
			return "Executed";
		}
		
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected void onPostExecute(String result) {
			// For BalanceActivity and ManageAccountActivity the current screen is finished and
			// MainHallActivity is started; other hosts are left as they are.
			if (mActivity instanceof BalanceActivity) {
				mActivity.finish();
				Intent intent = new Intent(mContext, MainHallActivity.class);
				mContext.startActivity(intent);
			} 
			else if (mActivity instanceof ManageAccountActivity) {
				mActivity.finish();
				Intent intent = new Intent(mContext, MainHallActivity.class);
				mContext.startActivity(intent);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}

	}
    
    /**
     * Asks the server whether the user may buy tickets, then starts the purchase
     * or shows the reason why not.
     * */
    private static class canBuyTickets extends AsyncTask <String, Void, String> {
		/**
		 * Built from mContext in the constructor, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		ProgressDialog progressDialog;
		
		public canBuyTickets() {
			this.progressDialog = new ProgressDialog(mContext);
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				String login = User.getCurrentUser().getUser();
				String session = User.getCurrentUser().getSession();

				// Unlike canBuy, the query string is assembled and URL-encoded by hand and sent
				// with a fresh DefaultHttpClient.
				String url = "http://www.tabletop.example/cgi-bin/api.plx"
						+ "?usr=" + URLEncoder.encode(String.valueOf(login), "UTF-8")
						+ "&sid=" + URLEncoder.encode(String.valueOf(session), "UTF-8")
						+ "&do=can_buy";
				
					HttpGet httpGet = new HttpGet(url);
					
				HttpResponse response = client.execute(httpGet);
				// Result mapping: "1" when code is 0 and allowed is 1. Otherwise the result is the
				// reason when non-empty, "descr" or the fixed text when code is non-zero, and
				// "Executed" in every other case. For example, {"code":0,"allowed":0,"reason":""}
				// yields "Executed".
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseString = EntityUtils.toString(response
							.getEntity());
					JSONObject responseJSON = new JSONObject(responseString);
					if (responseJSON.has("code")) {
						if (responseJSON.getInt("code") != 0) {
							if (responseJSON.has("descr")) {
								return responseJSON.getString("descr");
							}
							return "Something wrong happened while purchasing!";
						} else {
							if (responseJSON.getInt("allowed") == 1) {
								return "1";
							} else {
							    if (responseJSON.getString("reason").length() > 0) {
							    	 return responseJSON.getString("reason");
							    }
							}
						}
					}
				}
			} 
			catch (Exception e) {
				com.zenberel.utils.Log.e("Cannot update user balance!", e.toString());
			} finally {
				com.zenberel.utils.Log.e("success");
			}
			return "Executed";
		}
		
		@Override
		protected void onPreExecute() {
			// Simple class names are compared, so only a host whose class is named BalanceActivity
			// has its buyTickets button disabled while the request runs.
			if(((Activity)mActivity).getClass().getSimpleName().equals(BalanceActivity.class.getSimpleName())){
				((Activity)mActivity).findViewById(R.id.buyTickets).setEnabled(false);
			}
			progressDialog.setTitle(R.string.loading);
			progressDialog.setMessage("Please wait");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissal is skipped when the activity is finishing.
			if(!((Activity)mActivity).isFinishing())
				progressDialog.dismiss();
			/* if can buy = 1 start buy else popup message re why he cant buy*/
			if(result.equals("1")){
				purchaseTickets();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(null);
				builder.setMessage(result);
				builder.setNegativeButton(R.string.ok, null);
				// The positive button opens the contact screen and the negative button is the
				// plain OK.
				builder.setPositiveButton(R.string.contact_us_title, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mActivity,
								ContactUsActivity.class);
						mContext.startActivity(intent);
					}
				});
				AlertDialog dlg = builder.create();
				if(!mActivity.isFinishing())
					dlg.show();	
				
			}
			// Re-enables the button after either branch, restoring what onPreExecute disabled.
			if(((Activity)mActivity).getClass().getSimpleName().equals(BalanceActivity.class.getSimpleName())){
				((Activity)mActivity).findViewById(R.id.buyTickets).setEnabled(true);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			//called when publishProgress() is called.
		}

	}
}
