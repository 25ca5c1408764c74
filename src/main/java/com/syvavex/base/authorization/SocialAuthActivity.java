/*
 * Runs a sign-in on the social network whose id arrives in the starting intent and returns the
 * token, secret and network id to the caller with RESULT_OK, or RESULT_CANCELED on error.
 * SocialManager drives the flow: once it reports the networks initialized, auth logs out of the
 * chosen network and starts a fresh authorization, and its completion callbacks set the result and
 * finish. Activity results are passed on to the fragment tagged "soc_network_tag", and a granted
 * accounts permission starts the Google sign-in.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.syvavex.base.R;
import com.zenberel.utils.Log;
import com.zenberel.utils.social.SocialManager;
import com.zenberel.utils.social.ZenberelGooglePlusSocialNetwork;

public class SocialAuthActivity extends AppCompatActivity {

    /**
     * Extra keys used both for the request intent and the result intent.
     */
    public static final String PARAM_SOCIAL_ID = "soc_id";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_TOKEN_SECRET = "secret";
    private static final int RC_PERMISSION_ACCOUNTS = 3;


    private int socialNetworkId;
    private SocialManager socialManager;
    private boolean isAlreadyInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.green_background_color));
        // Falls back to 0 when the caller supplied no network id.
        socialNetworkId = getIntent().getIntExtra(PARAM_SOCIAL_ID, 0);

        socialManager = new SocialManager(SocialAuthActivity.this, new SocialManager.SocialManagerOnCompleteListener() {
            @Override
            public void onLoginSuccess(int socialNetwork, String token, String secret) {
                Log.d("LoginActivity", "login success");
                Intent data = new Intent();
                data.putExtra(PARAM_TOKEN, token);
                data.putExtra(PARAM_TOKEN_SECRET, secret);
                data.putExtra(PARAM_SOCIAL_ID, socialNetwork);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onLoginError() {
                // On error the result is cancelled with an empty intent, and the session for the
                // requested network is logged out before finishing.
                setResult(Activity.RESULT_CANCELED, new Intent());
                socialManager.logoutFromNetwork(socialNetworkId);
                finish();
            }

            @Override
            public void onNetworksInitialized() {
                // Authenticate only on the first initialization callback
                if (!isAlreadyInited) {
                    isAlreadyInited = true;
                    auth(socialNetworkId);
                }
            }
        });
    }

    /**
     * Only the Facebook and Twitter ids start a login here; logging out first forces a new
     * authorization instead of reusing an existing session, and other ids do nothing.
     */
    private void auth(int socialNetworkId) {
        if (socialNetworkId == FacebookSocialNetwork.ID) {
            socialManager.logoutFromNetwork(FacebookSocialNetwork.ID);
            socialManager.authViaNetwork(FacebookSocialNetwork.ID);
        } else if (socialNetworkId == TwitterSocialNetwork.ID) {
            socialManager.logoutFromNetwork(TwitterSocialNetwork.ID);
            socialManager.authViaNetwork(TwitterSocialNetwork.ID);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_PERMISSION_ACCOUNTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Google is authenticated only after the accounts permission is granted; on
                    // denial nothing happens.
                    socialManager.authViaNetwork(ZenberelGooglePlusSocialNetwork.ID);
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On API levels below 15 the result is not passed on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }
        // The result goes to the fragment registered under this tag, when present, so it receives
        // results of activities it launched.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("soc_network_tag");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
