/*
 * Runs one login request to the game server off the main thread and turns the reply into app state
 * and screens. A constructor picks either a name login with password or stored session, or a
 * social-network token login. doInBackground builds the request parameters and calls the login
 * action. onPostExecute runs on the main thread and either reports failure through dialogs and the
 * listener, or builds the User, publishes it to ApiWrapper and parses pager messages, bonus and
 * tournaments. checkRegistrationComplete then ends the success path by launching the main hall and
 * any pager or promotion screens, and the optional progress dialog is hidden on each of these
 * exits.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.authorization.PagerActivity.Challenge;
import com.syvavex.base.authorization.PagerActivity.PagerMessage;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TournamentsList;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.UDID;
import com.zenberel.utils.social.ZenberelGooglePlusSocialNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginTask extends AsyncTask<Void, Void, Map<String, String>> {

    /**
     * Called from the task's main-thread hooks: onLoginStarted from onPreExecute, then
     * onLoginComplete, onLoginFailed or onLoginCancelled depending on how the task ends.
     */
    public static interface OnLoginListener {
        void onLoginCancelled();
        void onLoginComplete();
        void onLoginFailed();
        void onLoginStarted();
    }


    /**
     * Action of the broadcast sent after a successful login, carrying the user name and session
     * under the two keys below; only receivers holding the single sign-on permission passed with
     * it get it.
     */
    public static final String ACTION_SET_SESSION = "com.lirina.gamesuite.SET_SESSION";

    public static final String INTENT_PARAM_USER_NAME = "user";
    public static final String INTENT_PARAM_SESSION = "session";

    /**
     * Set only by the name-based constructors; passwd is also copied onto the User on success and
     * stays null for social logins.
     */
    private String login;
    private String passwd;


    private Context context;
    private OnLoginListener listener;
    private boolean showProgressDialog;
    private ProgressDialog progressDialog;

    /**
     * Sent as the "sid" parameter, and only when passwd is empty.
     */
    private String session;
    /**
     * Zero selects login by name; a non-zero value selects which token fields doInBackground
     * sends.
     */
    private int socNetworkId = 0;
    private String token;
    private String tokenSecret;
    private User user;

    /**
     * Filled by checkPager and handed to PagerActivity as serializable extras when either list has
     * entries.
     */
    private ArrayList<PagerMessage> messages = new ArrayList<PagerMessage>();
	private ArrayList<Challenge> challenges = new ArrayList<Challenge>();
	private boolean hasPagerMessages;

    /**
     * Raw server value passed on to PromotionActivity as "end_date"; hasBonus is set only when it
     * is non-empty.
     */
    private String bonusExpiration;
    private boolean hasBonus;

	/**
	 * Game server address from the login reply, given to the shared TCP client before the main
	 * hall opens.
	 */
	private String host;
	private int port;
	/**
	 * Stays 0 when the reply has no numeric "tries"; only -1 marks registration as complete.
	 */
	private int tries;
	private boolean registrationComplete;

    public LoginTask(Activity context, String login, String passwd, OnLoginListener listener) {
        this(context, login, passwd, null, listener);
    }

    /**
     * When passwd is non-empty it wins and session is not sent.
     */
    public LoginTask(Activity context, String login, String passwd, String session, OnLoginListener listener) {
        this.context = context;
        this.login = login;
        this.passwd = passwd;
        this.session = session;
        this.listener = listener;
        Log.d("Creating login task with params: " + login);
    }

    /**
     * tokenSecret is only sent with the TwitterSocialNetwork id; the other networks use token
     * alone.
     */
    public LoginTask(Context context, int socNetworkId, String token, String tokenSecret, OnLoginListener listener) {
        this.context = context;
        this.socNetworkId = socNetworkId;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.listener = listener;
        Log.d("Creating login task via soc network " + socNetworkId);
    }

    /**
     * Must be called before execute(), because onPreExecute is where the flag is read.
     */
    public void setShowsProgressDialog() {
        this.showProgressDialog = true;
    }

    private void showProgressDialog() {
        String title = context.getString(R.string.wait);
        String message = context.getString(R.string.loading);
         progressDialog = ProgressDialog.show(context, title, message);
    }

    private void hideProgressDialog() {
        // Called on every exit path, sometimes when no dialog was ever created; dismiss on a null
        // reference throws, which is ignored, and the finally clears the field so repeat calls do
        // nothing.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // it is ok if no progress dialog is showing
        } finally {
            progressDialog = null;
        }
    }

    ///////////////////////////////////////////////////////////////////
	// ASYNC TASK
	///////////////////////////////////////////////////////////////////
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(this.showProgressDialog) {
            showProgressDialog();
        }
        if(listener != null) {
            listener.onLoginStarted();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        hideProgressDialog();
        if(listener != null) {
            listener.onLoginCancelled();
        }
    }

    @Override
	protected Map<String, String> doInBackground(Void... params) {
		Map<String, String> paramsMap = new HashMap<String, String>();
        // Only the matching token field is sent; an id matching none of the three networks sends
        // no credentials, just the common fields added below.
        if(socNetworkId != 0) {
            // 4 - Facebook, 1 - Twitter, 3 - Google
            if(socNetworkId == FacebookSocialNetwork.ID) {
                paramsMap.put("fbtoken", this.token);
            } else if(socNetworkId == TwitterSocialNetwork.ID) {
                paramsMap.put("twittertoken", this.token);
                paramsMap.put("twittersecret", this.tokenSecret);
            } else if(socNetworkId == ZenberelGooglePlusSocialNetwork.ID) {
                paramsMap.put("googletokenid", this.token);
            }
        } else {
            paramsMap.put("usr", login);
            // An empty or null password means resuming a stored session, so the name goes with
            // "sid" instead of "password".
            if (TextUtils.isEmpty(passwd)) {
                paramsMap.put("sid", session);
            } else {
                paramsMap.put("password", passwd);
            }
        }
		// Common to every login kind: game id, app identifier, the UI locale string and the device
		// id.
		paramsMap.put("game_id", Integer.toString(Game.getInstance().getGameId()));
		paramsMap.put("app", Game.getInstance().getAppIdentifier());
		paramsMap.put("lang", BaseApplication.getInstance().getString(R.string.locale));
		paramsMap.put("udid", UDID.id());
		
		Map<String, String> result = null;
		// Any exception, from the mode refresh or from the request, leaves result null, which
		// onPostExecute treats as a connection problem.
		try {
			Mode.refreshMode();
			result = ApiWrapper.requestAction("login", paramsMap);
		
		} catch (Exception e) {
			if(Log.LOG_ENABLED) { 
				Log.e("Failed to login");
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Map<String, String> result) {
		super.onPostExecute(result);

		// No reply at all: offer the network settings dialog, then report failure.
		if (result == null) {
            hideProgressDialog();
			showConnectionProblemsDialog(context);
            if(listener != null) {
                listener.onLoginFailed();
            }
			return;
		}
		
		// "code" is parsed unconditionally, so the reply must carry it. Success needs code 0 or
		// below and a non-empty session; for example code 0 with an empty session still takes this
		// failure branch.
		int err = Integer.parseInt(result.get("code"));
		if ((err > 0) || !result.containsKey("session") || (result.get("session").length() == 0)) {
			hideProgressDialog();
			// Code 2 is an expired session and 75 a client too old for the server, with the store
			// link in "google_play". Other codes show a message only when "descr" is present, 22
			// and 23 as a credentials error and any other as a connection error; without "descr"
			// nothing is shown but the listener still hears failure.
			if (err == 2) {
				MessageBox.show(R.string.error, R.string.login_session_expired);
			} else if(err == 75) {
                showUpdateDialog(context, result.get("google_play"));
            } else if (result.containsKey("descr")) {
                String msg;
                switch (err) {
                    case 22:
                    case 23:
                        msg = context.getString(R.string.login_error_auth);
                        break;
                    default:
                        msg = context.getString(R.string.login_connection_error);
                        break;
                }
                MessageBox.show(R.string.error, msg);
			}
            if(listener != null) {
                listener.onLoginFailed();
            }
			return;
		}

        // The session is handed to ApiWrapper right away, ahead of the rest of the parsing below.
        user = new User(Long.parseLong(result.get("user_id")), result.get("usr"), result.get("session"));
        user.setPassword(passwd);
        ApiWrapper.setSession(user.getSession());
        ApiWrapper.setUser(user.getUser());
        // Any non-zero "sign_needed" means a signature is required; an absent key means it is not.
        if(result.containsKey("sign_needed")) {
            int signNeeded = Integer.parseInt(result.get("sign_needed"));
            user.setNeedsSignature(signNeeded != 0);
        } else {
            user.setNeedsSignature(false);
        }
        // Both flags start false here and are set from the "tries" value in
        // checkRegistrationComplete, after the rest of the reply is parsed.
        user.setEmailConfirmed(false);
        user.setRegistrationComplete(false);

        user.parseData(result);

        // Money players switch the app to full mode; for everyone else the mode is left unchanged.
        if(user.isMoneyPlayer()) {
            Mode.setCurrentMode(Mode.FULL);
        }
        checkPager(result);
        checkBonus(result);
        // A bad tournaments payload is logged and skipped so the login still completes.
        try {
            TournamentsList.getInstance().setTournaments(result);
        } catch (Exception e) {
            if(Log.LOG_ENABLED) {
                Log.e("Cannot parse tournaments from login method");
                e.printStackTrace();
            }
        }

        // Last step of the success path: it hides the dialog, opens the screens and notifies the
        // listener.
        checkRegistrationComplete(result);
	}

    /**
     * Parses the "pager" JSON string, which holds a "messages" and a "challenges" array; every
     * message is kept, but a challenge only when its game id matches the running game. Any
     * exception is logged and leaves hasPagerMessages false, so PagerActivity is not opened even
     * if some messages were already added.
     */
    private void checkPager(Map<String, String> result){
        try {
            String pagerData = result.get("pager");
            JSONObject pager = new JSONObject(pagerData);
            JSONArray jsonMessages = pager.getJSONArray("messages");
            for(int i = 0; i < jsonMessages.length(); i++) {
                PagerMessage message = new PagerMessage(jsonMessages.getJSONObject(i));
                messages.add(message);
            }

            JSONArray jsonChallenges = pager.getJSONArray("challenges");
            for(int i = 0; i < jsonChallenges.length(); i++) {
                Challenge challenge = new Challenge(jsonChallenges.getJSONObject(i));
                if(challenge.isRelatedToCurrentGame()) {
                    this.challenges.add(challenge);
                }
            }

            // For example, no messages and two challenges for another game gives false.
            hasPagerMessages = challenges.size() > 0 || messages.size() > 0;
        } catch (Exception e) {
            if(Log.LOG_ENABLED) {
                Log.e("Cannot parse pager messages");
                e.printStackTrace();
            }
        }
    }

    /**
     * A "bonus" key with an empty value keeps hasBonus false.
     */
    private void checkBonus(Map<String, String> result) {
        if(result.containsKey("bonus")) {
            bonusExpiration = result.get("bonus");
            if (!TextUtils.isEmpty(bonusExpiration)) {
                hasBonus = true;
            }
        }

    }

    private void checkRegistrationComplete(Map<String, String> result) {
        host = result.get("host");
        // "port" is parsed directly, while "tries" is optional: a missing or non-numeric value
        // leaves tries at 0, so registration counts as incomplete.
        port = Integer.parseInt(result.get("port"));
        try {
            tries = Integer.parseInt(result.get("tries"));
        } catch(NumberFormatException e) {
            Log.w("No tries flag in login response");
        }
        // Registration and email confirmation are both taken from this one flag.
        registrationComplete = tries == -1;
        hideProgressDialog();
        user.setRegistrationComplete(registrationComplete);
        user.setEmailConfirmed(registrationComplete);
        // The screens are started before the listener's onLoginComplete runs.
        onLoginCompelte();
        if(listener != null) {
            listener.onLoginComplete();
        }
    }

    /**
     * Publishes the user as current first, because PagerActivity and its message cells read
     * User.getCurrentUser(). It then broadcasts the session, points the TCP client at the login
     * host and opens screens. A failed broadcast is only logged; a failure while setting up the
     * connection or starting the main hall shows the connection error, and the pager and promotion
     * screens are still started afterwards.
     */
    private void onLoginCompelte() {
        User.setCurrentUser(user);
        try {
            Intent intent = new Intent(ACTION_SET_SESSION);
            intent.putExtra(INTENT_PARAM_USER_NAME, user.getUser());
            intent.putExtra(INTENT_PARAM_SESSION, user.getSession());
            BaseApplication.getInstance().sendBroadcast(intent, "com.lirina.gamesuite.SINGLE_SIGN_ON");
        } catch(Exception e) {
            Log.w("Cannot send single sign-on notification");
        }

        // open main activity
        try {
			TCPClient.getSharedClient().setHost(host, port);
            Activity currentActivity = BaseActivity.getCurrentActivity();
            // When login ran from another screen and LoginActivity is in the stack, CLEAR_TOP
            // finishes the activities above it, so the main hall started next opens over it.
            if(!(currentActivity instanceof LoginActivity)) {
                // remove loginActivity from activity stack
                Intent intent = new Intent(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
            Intent intent = new Intent(context, MainHallActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            MessageBox.show(R.string.error, R.string.login_connection_error);
        }


        // Pager and promotion screens are started after the main hall so they open over it; the
        // lists travel as serializable extras.
        if(hasPagerMessages) {
            Intent intent = new Intent(context, PagerActivity.class);
            intent.putExtra(PagerActivity.INTENT_PARAM_MESSAGES, messages);
            intent.putExtra(PagerActivity.INTENT_PARAM_CHALLENGES, challenges);
            context.startActivity(intent);
        }
        if (hasBonus) {
            Intent intent = new Intent(context, PromotionActivity.class);
            intent.putExtra("end_date", bonusExpiration);
            context.startActivity(intent);
        }

    }

    /**
     * Does nothing without a context. The OK button opens the update link in whatever app handles
     * ACTION_VIEW; the neutral button just closes the dialog.
     */
    private void showUpdateDialog(final Context context, final String updateUrl) {
        if(context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.login_old_version_title);
        builder.setMessage(R.string.login_old_version_message);
        builder.setPositiveButton(R.string.login_old_version_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(updateUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.login_old_verison_cancel, null);
        builder.show();
    }

    /**
     * Shown when the request produced no reply. The settings button opens the wireless settings
     * screen and falls back to an error message when no activity handles that action.
     */
    private void showConnectionProblemsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.login_connection_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MessageBox.show(R.string.error, R.string.settings_error);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
