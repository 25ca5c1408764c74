/*
 * Shows the signed-in user's account details and starts one editing screen per field. Each refresh
 * runs RefreshUserDataTask, whose successful reply is flattened into user_info and drawn into the
 * labels. The change handlers then read user_info to prefill the editor they start under
 * CHANGE_INFO, and an editor that returns RESULT_OK with EXTRA_ACTIVITY_REFRESH set triggers
 * another refresh. While resumed, the activity listens to the current User so that a finished
 * avatar update redraws the icon. Results under request code 10001 go to the PurchaseHelper
 * created by buyTickets.
 */
package com.syvavex.base.manageaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.RefreshUserDataTask;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentsListActivity;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.ParseUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountActivity extends BaseActivity implements User.OnUserInformationListener {
	
	/**
	 * These are intent extra keys shared with the editing screens. EXTRA_ACTIVITY_REFRESH is read
	 * back from their results, while keys such as EXTRA_LOGIN and EXTRA_EMAIL carry current values
	 * out to them.
	 */
	public static final String EXTRA_ACTIVITY_REFRESH = "EXTRA_ACTIVITY_REFRESH";
	public static final String EXTRA_ANSWER = "EXTRA_ANSWER";
	public static final String EXTRA_QUESTION = "EXTRA_QUESTION";
	public static final String EXTRA_FIRSTNAME = "EXTRA_FIRSTNAME";
	public static final String EXTRA_LASTNAME = "EXTRA_LASTNAME";
	public static final String EXTRA_COUNTRY = "EXTRA_COUNTRY";
	public static final String EXTRA_CITY = "EXTRA_CITY";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	public static final String EXTRA_POSTAL_CODE = "EXTRA_POSTAL_CODE";
	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
	public static final String EXTRA_LOGIN = "EXTRA_LOGIN";
	public static final String EXTRA_STATE = "EXTRA_STATE";
	public static final String EXTRA_PROVINCE = "EXTRA_PROVINCE";
	public static final String EXTRA_OLD_PASSWD = "EXTRA_OLD_PASSWD";
	public static final String EXTRA_CONFIRM_NEW_PASSWD = "EXTRA_CONFIRM_NEW_PASSWD";
	public static final String EXTRA_NEW_PASSWD = "EXTRA_NEW_PASSWD";

	/**
	 * Request code for every editor whose result can trigger a refresh.
	 */
	final int CHANGE_INFO = 0;

	static final String GET_AVATAR_URL = "http://www.boardgames.example/cgi-bin/get_avatar.plx?size=6&uid=";
	
	/**
	 * Loaded from application resources when the class loads, so BaseApplication must already have
	 * its instance. Position i names the question whose server id is secretQuestionIndexes[i], and
	 * the refresh loop walks both arrays by the same index, so they must stay the same length.
	 */
	public static final String[] secretQuestionsList = 
		BaseApplication.getInstance().getResources().getStringArray(R.array.secret_questions);
	public static final int[] secretQuestionIndexes = new int[] {1,3,2,5,4};

	/**
	 * Flat copy of the last successful reply, with nested objects stored as "<key>_<subkey>". It
	 * is empty until the first reply arrives, so before then most change handlers pass null
	 * extras.
	 */
	Map<String, String> user_info = new HashMap<String, String>();

	ImageView userIcon;
	TextView loginLabel;
	TextView passwdLabel;
	TextView questionLabel;
	TextView nameLabel;
	TextView addressLabel;
	TextView emailLabel;
	TextView verifyLabel;
	
	PurchaseHelper mPurchaseHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The first fetch starts here; later fetches come only from editor results.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_account_layout);
		
		initControls();
		refresh();
	}

	/**
	 * Set only between onResume and onPause; refreshUserAvatar draws nothing while it is null.
	 */
	private User currentUser;
	@Override
	protected void onResume() {
		super.onResume();

		currentUser = User.getCurrentUser();
		if (currentUser != null) {
			// Registered here and removed in onPause, so the User does not call back into a paused
			// activity.
			currentUser.addOnUserInformationListener(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (currentUser != null) {
			currentUser.removeOnUserInformationListener(this);
			currentUser = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only CHANGE_INFO results with RESULT_OK are considered, and only when they set
		// EXTRA_ACTIVITY_REFRESH to true; any other result leaves the shown data as it is.
		if ((requestCode == CHANGE_INFO) && (resultCode == Activity.RESULT_OK))
		{
			if (data.getBooleanExtra(EXTRA_ACTIVITY_REFRESH, false))
			{
				refresh();
			}
		}
		// request code of the ticket purchase flow
		if (requestCode == 10001) {
			// Forwarded unchanged to the helper stored by buyTickets.
			mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void buyTickets() {
		// The helper is kept in a field so onActivityResult can hand it the purchase result later;
		// each click replaces the previous helper.
		mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
	}
	
	private void initControls() {
		userIcon = (ImageView) findViewById(R.id.userIcon);
		loginLabel = (TextView) findViewById(R.id.loginLabel);
		passwdLabel = (TextView) findViewById(R.id.passwdLabel);
		questionLabel = (TextView) findViewById(R.id.questionLabel);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		addressLabel = (TextView) findViewById(R.id.addressLabel);
		emailLabel = (TextView) findViewById(R.id.emailLabel);
		verifyLabel = (TextView) findViewById(R.id.verifyLabel);
		
		findViewById(R.id.buyTicketsButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				buyTickets();
				
			}
		});
		findViewById(R.id.viewAccButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ManageAccountActivity.this, BalanceActivity.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.showArcadetournamentsButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ManageAccountActivity.this, TournamentsListActivity.class);
				startActivity(intent);
			}
		});
	}

	public void changeAvatar(View sender) {
		Intent intent = new Intent(this, ChangeIconActivity.class);
		// Falls back to 2 when avatar_id is missing or not a number. Otherwise the stored 1-based
		// id is made 0-based, so "5" is sent as 4.
		int avatarId = 2;
		try {
			avatarId = Integer.parseInt(user_info.get("avatar_id")) - 1;
		}
		catch (Exception ex) {}
		intent.putExtra("avatar_id", avatarId);
		startActivityForResult(intent, CHANGE_INFO);
	}

	public void changeLogin(View sender) {
		Intent intent = new Intent(this, ChangeLoginActivity.class);
		intent.putExtra(EXTRA_LOGIN, user_info.get("login_name"));
		startActivityForResult(intent,	CHANGE_INFO);
	}

	public void changePassword(View sender) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		// Started without a request code, so a password change never refreshes this screen.
		intent.putExtra("noPass", user_info.get("nopass"));
		startActivity(intent);
	}

	public void changeSecretQuestion(View sender) {
		Intent intent = new Intent(this, ChangeQuestionActivity.class);
		intent.putExtra(EXTRA_ANSWER, user_info.get("question_answer"));
		String question = user_info.get("question_question");
		// A missing value or the literal text "null" maps to question 0; any other non-numeric
		// text throws NumberFormatException here.
		intent.putExtra(EXTRA_QUESTION, question == null || question.equals("null") ? 0 : Integer.parseInt(question));
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeName(View sender)	{
		Intent intent = new Intent(this, ChangeNameActivity.class);
		intent.putExtra(EXTRA_FIRSTNAME, user_info.get("real_name_first_name"));
		intent.putExtra(EXTRA_LASTNAME, user_info.get("real_name_last_name"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	
	public void changeAddress(View sender) {
		Intent intent = new Intent(this, ChangeAddressActivity.class);
		intent.putExtra(EXTRA_COUNTRY, user_info.get("address_country"));
		intent.putExtra(EXTRA_CITY, user_info.get("address_city"));
		intent.putExtra(EXTRA_ADDRESS, user_info.get("address_street"));
		intent.putExtra(EXTRA_PROVINCE, user_info.get("address_province"));
		intent.putExtra(EXTRA_POSTAL_CODE, user_info.get("address_zip"));
		intent.putExtra(EXTRA_STATE, user_info.get("address_state"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	public void changeEmail(View sender) {
		Intent intent = new Intent(this, ChangeEmailActivity.class);
		intent.putExtra(EXTRA_EMAIL, user_info.get("email"));
		startActivityForResult(intent, CHANGE_INFO);
	}
	public void verifyEmail(View sender) {
		// The credentials come from the User object, while nopass still comes from the last
		// refresh.
		User user = User.getCurrentUser();
		Intent intent = new Intent(this, ConfirmSignupActivity.class);
		intent.putExtra("username", user.getUser());
		intent.putExtra("password", user.getPassword());
		intent.putExtra("noPass", user_info.get("nopass"));
		startActivityForResult(intent, CHANGE_INFO);
	}

	
	private void refresh() {
		// Runs asynchronously; the reply arrives in RefreshUserDataListener.
		new RefreshUserDataTask(this, new RefreshUserDataListener()).execute();
	}
	
	private class RefreshUserDataListener implements RefreshUserDataTask.OnRefreshUserDataListener {
		public void onRefreshSuccess(Map<String, String> result) {
			ManageAccountActivity activity = ManageAccountActivity.this;
			// A reply is accepted only when "code" parses to 0. Any other value shows "descr" in
			// an error box and keeps the labels and user_info from the previous refresh.
			if (Integer.parseInt(result.get("code")) == 0) {
				activity.loginLabel.setText(result.get("login_name"));
				activity.emailLabel.setText(result.get("email"));

				// only this reply's entries count: a key it lacks (email_new) must not stay
				user_info.clear();
				for (String key : result.keySet()) {
					if (key.equals("address")
							|| key.equals("real_name")
							|| key.equals("question")
							|| key.equals("avatar")) {

						// nested JSON values are flattened into "<key>_<subkey>" entries
						try {
							// For example, key "address" holding {"city":"X","zip":"Y"} becomes
							// address_city and address_zip. If the value is not a JSON object, the
							// exception is swallowed and none of that key's fields are stored.
							JSONObject json = new JSONObject(result.get(key));

							for (Iterator<?> iter = json.keys(); iter.hasNext();) {
								String k = (String) iter.next();
								String v = json.getString(k);
								user_info.put(key + "_" + k, v);
							}
						} catch (JSONException ex) {
						}

					} else {
						user_info.put(key, result.get(key));
					}
				}

				// Server ids map through secretQuestionIndexes: id 5 stops the loop at i = 3 and
				// shows secretQuestionsList[3]. An id missing from the table leaves i at the array
				// length, and the first question is shown instead.
				int questionId = ParseUtils.objToInt(user_info.get("question_question"));
				int i = 0;
				for (; i < secretQuestionsList.length; ++i) {
					if (secretQuestionIndexes[i] == questionId) {
						break;
					}
				}

				if (i == secretQuestionsList.length) {
					questionLabel.setText(secretQuestionsList[0]);
				} else {
					questionLabel.setText(secretQuestionsList[i]);
				}

				// A missing part shows as the text "null", because string concatenation renders
				// null that way.
				nameLabel.setText((user_info.get("real_name_first_name"))
						+ " " + user_info.get("real_name_last_name"));
				addressLabel.setText((user_info.get("address_street"))
						+ ", " + user_info.get("address_city"));

				refreshUserAvatar();
				activity.verifyLabel.setVisibility(View.VISIBLE);
				// When email_verified is "N", the line shows the current email. Otherwise it shows
				// a pending email_new if the reply had one, and in all other cases the line is
				// hidden.
				if (user_info.get("email_verified").equals("N")) {
					activity.verifyLabel.setText(user_info.get("email"));
				} else if (user_info.containsKey("email_new")) {
					activity.verifyLabel.setText(user_info.get("email_new"));
				} else {
					activity.verifyLabel.setVisibility(View.GONE);
				}

				ViewGroup profileFieldsContainer = (ViewGroup) findViewById(R.id.profileFieldsContainer);
				View buyTicketsButton = findViewById(R.id.buyTicketsButton);
				Mode mode = Mode.getCurrentMode();
				// Hidden only in ONLY_FREE mode, and shown again in every other mode on each
				// refresh.
				if (mode == Mode.ONLY_FREE) {
					buyTicketsButton.setVisibility(View.GONE);
				} else {
					buyTicketsButton.setVisibility(View.VISIBLE);
				}

			} else {
				MessageBox.show(ManageAccountActivity.this, R.string.error, result.get("descr"));
			}
		}
	}
	
	private void refreshUserAvatar() {
		if (currentUser != null) {
			// The image comes from the User object, not from the avatar fields in user_info.
			userIcon.setImageBitmap(currentUser.getAvatar());
		}
	}

	public void onUpdateStarted() {
	}

	public void onUpdateFailed() {
	}

	/**
	 * Only a finished update redraws the icon; the started and failed callbacks do nothing.
	 */
	public void onUpdateFinished() {
		refreshUserAvatar();
	}
}
