/*
 * Starts a LoginTask, with a progress dialog, from one of four sources: the typed form, a token
 * from SocialAuthActivity, a more-games login and password in the launch intent, or an SSO login
 * and session in the launch intent. The last login is kept in private preferences and prefilled on
 * each start, and onLoginComplete writes the current user's name there. Test accounts, when
 * enabled, only fill the form; the login still needs the button.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.social.ZenberelGooglePlusSocialNetwork;

import java.util.List;

/**
 * The launcher and the root of the task. It logs in from the form, from a social network, or
 * from the launch extras; LoginTask then opens the main hall. Declared singleTop, so LoginTask's
 * CLEAR_TOP restart reuses this instance instead of creating one that would log in again.
 */
public class LoginActivity extends BaseActivity implements LoginTask.OnLoginListener {

	/**
	 * Preferences file and key for the last login; saveLogin writes this pair and onCreate reads
	 * it.
	 */
	private static final String PREFS_NAME = "login.settings";
	private static final String PREF_LOGIN = "login";
	/**
	 * Ties onActivityResult to the social sign-in that startSocialAuth opens.
	 */
	private static final int REQUEST_SOCIAL_AUTH = 1;

	private EditText loginEdit, passwordEdit;

	/**
	 * Keeps the last login, which the login field shows next time.
	 */
	public static void saveLogin(String login, Context context) {
		// commit writes at once on the calling thread, so the value is stored before the method
		// returns.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_LOGIN, login).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		// Gives an empty string when nothing has been saved yet, so the field starts blank.
		loginEdit.setText(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_LOGIN, ""));
		if (TestUser.areTestUsersEnabled()) {
			findViewById(R.id.testUsersButton).setVisibility(View.VISIBLE);
		}

		// A logged-in user means this screen was recreated under the main hall: no second login.
		if (User.getCurrentUser() != null) {
			return;
		}
		Intent intent = getIntent();
		String login = intent.getStringExtra(BaseApplication.INTENT_PARAM_LOGIN_MORE_GAMES);
		String password = intent.getStringExtra(BaseApplication.INTENT_PARAM_PASSWORD_MORE_GAMES);
		String ssoLogin = intent.getStringExtra(BaseApplication.INTENT_PARAM_LOGIN_SSO);
		String ssoSession = intent.getStringExtra(BaseApplication.INTENT_PARAM_SESSION_SSO);
		// The launch extras are tried in order: a more-games login with a password wins over SSO.
		// Each pair needs both values non-empty, or no automatic login runs and the form waits for
		// input.
		if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
			loginEdit.setText(login);
			passwordEdit.setText(password);
			login(new LoginTask(this, login, password, this));
		} else if (!TextUtils.isEmpty(ssoLogin) && !TextUtils.isEmpty(ssoSession)) {
			loginEdit.setText(ssoLogin);
			// The SSO path sends an empty password and passes the session instead.
			login(new LoginTask(this, ssoLogin, "", ssoSession, this));
		}
	}

	private void login(LoginTask loginTask) {
		loginTask.setShowsProgressDialog();
		loginTask.execute();
	}

	public void loginButtonClick(View view) {
		String login = loginEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		// Both fields are required. If either is empty a message shows and no request is made.
		if (login.length() == 0 || password.length() == 0) {
			MessageBox.show(this, R.string.error, R.string.signup_fill_all);
			return;
		}
		login(new LoginTask(this, login, password, this));
	}

	public void signupButtonClick(View view) {
		startActivity(new Intent(this, SignupActivity.class));
	}

	public void facebookButtonClick(View view) {
		startSocialAuth(FacebookSocialNetwork.ID);
	}

	public void twitterButtonClick(View view) {
		startSocialAuth(TwitterSocialNetwork.ID);
	}

	public void googleButtonClick(View view) {
		startSocialAuth(ZenberelGooglePlusSocialNetwork.ID);
	}

	private void startSocialAuth(int socialNetworkId) {
		Intent intent = new Intent(this, SocialAuthActivity.class);
		intent.putExtra(SocialAuthActivity.PARAM_SOCIAL_ID, socialNetworkId);
		startActivityForResult(intent, REQUEST_SOCIAL_AUTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SOCIAL_AUTH && resultCode == RESULT_OK) {
			// SocialAuthActivity sends the network id back in its result, so one handler serves
			// all three buttons. A missing id reads as 0.
			login(new LoginTask(this, data.getIntExtra(SocialAuthActivity.PARAM_SOCIAL_ID, 0),
					data.getStringExtra(SocialAuthActivity.PARAM_TOKEN),
					data.getStringExtra(SocialAuthActivity.PARAM_TOKEN_SECRET), this));
		}
	}

	public void testUsersButtonClick(View view) {
		final List<TestUser> testUsers = TestUser.getTestUsers();
		String[] logins = new String[testUsers.size()];
		for (int i = 0; i < logins.length; i++) {
			logins[i] = testUsers.get(i).getLogin();
		}
		// The dialog lists logins in the same order as testUsers, so which indexes both.
		new AlertDialog.Builder(this).setItems(logins, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginEdit.setText(testUsers.get(which).getLogin());
				passwordEdit.setText(testUsers.get(which).getPassword());
			}
		}).show();
	}

	// Back on the root screen closes it, which leaves the app.
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Start, cancel and failure do nothing here, and the form keeps its values for another try.
	 */
	@Override
	public void onLoginStarted() {
	}

	@Override
	public void onLoginCancelled() {
	}

	@Override
	public void onLoginFailed() {
	}

	@Override
	public void onLoginComplete() {
		// This runs after a successful login, when the current user is set; its user name becomes
		// the login prefilled next time.
		saveLogin(User.getCurrentUser().getUser(), this);
	}
}
