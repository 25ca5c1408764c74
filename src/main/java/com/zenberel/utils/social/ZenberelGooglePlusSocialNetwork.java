/*
 * Connects the app's social-network framework to Google sign-in through a GoogleApiClient with the
 * Plus API, and fetches OAuth access tokens and server ID tokens for the signed-in account.
 * requestLogin sets mConnectRequested and starts either a stored resolution or a connect. The
 * outcome then arrives through onConnectionFailed, onActivityResult and onConnected, which report
 * to the listener stored under REQUEST_LOGIN. Token requests run GoogleAuthUtil.getToken on an
 * AsyncTask and answer on the main thread through the REQUEST_ACCESS_TOKEN listener. onCreate must
 * run first, since login, token and resolution calls use the activity it stores.
 */
package com.zenberel.utils.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.syvavex.base.BaseApplication;
import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkException;
import com.github.gorbin.asne.core.listener.OnCheckIsFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnPostingCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAddFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestRemoveFriendCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.zenberel.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ZenberelGooglePlusSocialNetwork extends SocialNetwork implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final int ID = 3;
    /**
     * A random code from 0 to 65535, chosen once per class load. Keeping it to 16 bits fits the
     * limit FragmentActivity puts on request codes. A result delivered after the process restarts
     * carries the old code and won't match.
     */
    private final static int REQUEST_AUTH = UUID.randomUUID().hashCode() & 0xFFFF;
    
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    
    private final static String TAG = ZenberelGooglePlusSocialNetwork.class.getSimpleName();
    /**
     * Preference key set to true when a login is reported and removed on logout.
     */
    private static final String SAVE_STATE_KEY_IS_CONNECTED = "GooglePlusSocialNetwork.SAVE_STATE_KEY_OAUTH_TOKEN";
    private GoogleApiClient googleApiClient;
    /**
     * Set while a login or token consent is pending, so the connection callbacks know to report to
     * the login listener. It is cleared by logout, suspension, failure and connects that no login
     * asked for.
     */
    private boolean mConnectRequested;
    /**
     * Last connection failure for which no resolution screen was started; requestLogin tries to
     * resolve it.
     */
    private ConnectionResult mConnectionResult;
    /**
     * The activity of this network's manager, set in onCreate.
     */
    private Activity mActivity;
    private Handler mHandler = new Handler();
    
	public ZenberelGooglePlusSocialNetwork(Fragment fragment) {
        super(fragment);
        googleApiClient = new GoogleApiClient.Builder(fragment.getActivity(), this, this).addApi(Plus.API).build();
    }
    
    public ZenberelGooglePlusSocialNetwork(Fragment fragment, Context context) {
        super(fragment,context);
        googleApiClient = new GoogleApiClient.Builder(context, this, this).addApi(Plus.API).build();
    }
    
    @Override
    public boolean isConnected() {
    	// A connection still in progress already counts as connected.
    	return googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected());
    }
    
    @Override
    public void requestLogin(OnLoginCompleteListener onLoginCompleteListener) {
    	super.requestLogin(onLoginCompleteListener);
        mConnectRequested = true;
        try {
            // Before any failure has been stored mConnectionResult is null, so this call throws
            // and the catch connects instead. A stored failure is resolved through a screen whose
            // result comes back to onActivityResult.
            mConnectionResult.startResolutionForResult(mActivity, REQUEST_AUTH);
        } catch (Exception e) {
            if (!googleApiClient.isConnecting())
                googleApiClient.connect();
        }
    }
    
    @Override
    public void logout() {
        mConnectRequested = false;
        // The stored flag and the default account are cleared and the client reconnected only
        // while connected, so the next login asks for an account. Otherwise the call does nothing.
        if(googleApiClient.isConnected()){
            mSharedPreferences.edit().remove(SAVE_STATE_KEY_IS_CONNECTED).commit();
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
            googleApiClient.connect();
        }
    }
    
    @Override
    public AccessToken getAccessToken() {
    	throw new SocialNetworkException("Not supported for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestAccessToken(OnRequestAccessTokenCompleteListener onRequestAccessTokenCompleteListener) {
    	super.requestAccessToken(onRequestAccessTokenCompleteListener);
    	new AsyncTask<Activity, Void, String>() {
    		Exception mException;
    		@Override
    		protected String doInBackground(Activity... params) {
		        try {
		            // getToken blocks on the network, hence the background thread; the scopes ask
		            // for profile and email access.
		            String scopes = "oauth2:profile email";
		            return GoogleAuthUtil.getToken(params[0], Plus.AccountApi.getAccountName(googleApiClient), scopes);
		        } catch (final UserRecoverableAuthException userRecoverableException) {
		            // When consent is needed, neither a token nor mException is set, so
		            // onPostExecute reports nothing. The consent screen's result goes to
		            // onActivityResult, whose connect leads to onConnected, and with
		            // mConnectRequested set that reports a login success rather than a token.
		            mConnectRequested = true;
		            mActivity.startActivityForResult(userRecoverableException.getIntent(), REQUEST_AUTH);
		        } catch (final Exception e) {
		            e.printStackTrace();
		            mException = e;
		        }
		        return null;
		    }
    		// Runs on the main thread; when neither a token nor an error is present, no listener
    		// is called.
    		@Override
    		protected void onPostExecute(String result) {
    			if(result != null){
    				((OnRequestAccessTokenCompleteListener) mLocalListeners.get(REQUEST_ACCESS_TOKEN)).onRequestAccessTokenComplete(getID(), new AccessToken(result, null));
    			}else if(mException != null){
    				mLocalListeners.get(REQUEST_ACCESS_TOKEN).onError(getID(), REQUEST_ACCESS_TOKEN, mException.getMessage(), mException);
    			}
    		}
    	}.execute(mActivity);
    }
    
    public void requestIdToken(OnRequestAccessTokenCompleteListener onRequestAccessTokenCompleteListener) {
    	super.requestAccessToken(onRequestAccessTokenCompleteListener);
    	new AsyncTask<Activity, Void, String>() {
    		Exception mException;
    		@Override
    		protected String doInBackground(Activity... params){
		            // The audience scope makes getToken return an ID token for the server client
		            // ID from BaseApplication. It is delivered as an AccessToken through the same
		            // listener slot as access tokens.
		            String scopes = "audience:server:client_id:" + BaseApplication.getInstance().getGoogleClientServerId(); // Not the app's client ID.
					try {
						return GoogleAuthUtil.getToken(params[0], Plus.AccountApi.getAccountName(googleApiClient), scopes);
					} catch (IOException e) {
						e.printStackTrace();
						mException = e;
					} catch (GoogleAuthException e) {
						// UserRecoverableAuthException is a GoogleAuthException, so here a needed
						// consent is reported as an error instead of opening the consent screen.
						e.printStackTrace();
						mException = e;
					}
				return null;            
		    }
    		@Override
    		protected void onPostExecute(String result) {
    			if(result != null){
    				Log.d("onPostExecute", "id token received");
    				((OnRequestAccessTokenCompleteListener) mLocalListeners.get(REQUEST_ACCESS_TOKEN)).onRequestAccessTokenComplete(getID(), new AccessToken(result, null));
    			}else if(mException != null){
    				mLocalListeners.get(REQUEST_ACCESS_TOKEN).onError(getID(), REQUEST_ACCESS_TOKEN, mException.getMessage(), mException);
    			}
    		}
    	}.execute(mActivity);
    }
    
    /**
     * Only the base implementation runs; no Plus profile is fetched here, and the same holds for
     * requestSocialPerson and requestGetFriends.
     */
    @Override
    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
    	super.requestCurrentPerson(onRequestSocialPersonCompleteListener);
    }
    
    @Override
    public void requestSocialPerson(String userID, OnRequestSocialPersonCompleteListener onRequestSocialPersonCompleteListener) {
        super.requestSocialPerson(userID, onRequestSocialPersonCompleteListener);
    }
    
    /**
     * Unsupported operations throw at once on the calling thread, and no listener is called.
     */
    @Override
    public void requestPostMessage(String message, OnPostingCompleteListener onPostingComplete) {
    	throw new SocialNetworkException("requestPostMessage isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestPostPhoto(File photo, String message, OnPostingCompleteListener onPostingComplete) {
    	throw new SocialNetworkException("requestPostPhoto isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestPostLink(Bundle postParams, String message, OnPostingCompleteListener onPostingComplete) {
    	throw new SocialNetworkException("requestPostLink isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestCheckIsFriend(String userID, OnCheckIsFriendCompleteListener onCheckIsFriendCompleteListener) {
    	throw new SocialNetworkException("requestCheckIsFriend isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestGetFriends(OnRequestGetFriendsCompleteListener onRequestGetFriendsCompleteListener) {
    	super.requestGetFriends(onRequestGetFriendsCompleteListener);
    }
    
    @Override
    public void requestAddFriend(String userID, OnRequestAddFriendCompleteListener onRequestAddFriendCompleteListener) {
    	throw new SocialNetworkException("requestAddFriend isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void requestRemoveFriend(String userID, OnRequestRemoveFriendCompleteListener onRequestRemoveFriendCompleteListener) {
    	throw new SocialNetworkException("requestRemoveFriend isn't allowed for GooglePlusSocialNetwork");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Resolution screens, consent screens and token requests all use this activity, so they
        // must come after onCreate.
        mActivity = mSocialNetworkManager.getActivity();
    }

    @Override
    public int getID() {
        return ID;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the low 16 bits are compared, so the code still matches when higher bits were added
    	// while routing the result back.
    	if ((requestCode & 0xFFFF) == REQUEST_AUTH) {
    		// On OK a connect starts unless one is under way or done, and its outcome reaches
    		// onConnected or onConnectionFailed. Cancel reports "canceled" to the login listener,
    		// and other result codes are ignored.
    		if (resultCode == Activity.RESULT_OK && !googleApiClient.isConnected() && !googleApiClient.isConnecting())
    			googleApiClient.connect();
            else if(resultCode == Activity.RESULT_CANCELED){
            	if(mLocalListeners.get(REQUEST_LOGIN)!=null) mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "canceled", null);
            }
    	}
    }

    /**
     * Nothing is tied to the lifecycle: the client connects only from requestLogin, logout and
     * onActivityResult.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop(){
    }

    @Override
    public void onConnected(Bundle bundle) {
        // We've resolved any connection errors.
        if(mConnectRequested){
        	// On success the flag is saved and the listener told. Returning here leaves
        	// mConnectRequested set until logout, suspension or a failure.
        	if(mLocalListeners.get(REQUEST_LOGIN) != null){
        		mSharedPreferences.edit().putBoolean(SAVE_STATE_KEY_IS_CONNECTED, true).commit();

        		((OnLoginCompleteListener) mLocalListeners.get(REQUEST_LOGIN)).onLoginSuccess(getID());
        		return;

        	}else{
    	        if(mLocalListeners.get(REQUEST_LOGIN)!=null) mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "get person == null", null);
        	}	
        }
        // A connect that no login asked for, such as the reconnect in logout, is not reported.
        mConnectRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The error goes to any stored login listener, whether or not a login was requested.
        if(mLocalListeners.get(REQUEST_LOGIN)!=null) mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "get person == null", null);
        mConnectRequested = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure opens its resolution screen and returns without storing the result
        // or reporting; its outcome comes back through onActivityResult.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(mActivity, REQUEST_AUTH);
                return;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.
            }
        }
        
        // Otherwise the result is kept for the next requestLogin, and a pending login gets "error:
        // " followed by the numeric error code.
        mConnectionResult = result;
        if (mConnectRequested) {
        	if(mLocalListeners.get(REQUEST_LOGIN)!=null) mLocalListeners.get(REQUEST_LOGIN).onError(getID(), REQUEST_LOGIN, "error: "  + result.getErrorCode() , null);
        }
        mConnectRequested = false;
	}

}
