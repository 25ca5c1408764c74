/*
 * Collects a support request and sends it to the contact endpoint over HTTP. On first resume,
 * InitializaztionTask fetches the topic list and a key from the server. For a logged-in user it
 * also pre-fills name and e-mail from account data, and until that load succeeds each resume
 * starts it again. The user picks a topic in a wheel dialog that writes selectedCategoryIndex, and
 * submit() checks the form before SubmitTask posts the fields together with that key and the
 * chosen topic's id. Both tasks keep a progress dialog up while they run, and either submit result
 * dialog closes the screen when OK is tapped.
 */
package com.syvavex.base.support;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {

	private static final Pattern EMAIL_PATERN = Pattern.compile("(\\w+)@([\\w-]+)\\.(\\w+)");
	
	private Button submitButton;
	private EditText nameEdit;
	private Button gameEdit;
	private EditText loginEdit;
	private EditText emailEdit;
	private Button topicEdit;
	private EditText commentEdit;
	private EditText issueEdit;
	/**
	 * Token from the initialization response, sent back as the key parameter on submit; it stays
	 * null until that request succeeds.
	 */
	private String key;
	
	/**
	 * Index into categoriesList of the chosen topic; -1 means none chosen, which submit() rejects.
	 */
	private int selectedCategoryIndex = -1;
	/**
	 * Filled on InitializaztionTask's background thread from the server's categories object; the
	 * picker and SubmitTask read it afterwards.
	 */
	private List<Category> categoriesList = new LinkedList<Category>();
	/**
	 * Set only at the end of a fully successful load, so onResume keeps starting the load on each
	 * resume until then.
	 */
	private boolean initialized;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		
		
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		loginEdit = (EditText) findViewById(R.id.loginEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		issueEdit = (EditText) findViewById(R.id.issueEdit);
		gameEdit = (Button) findViewById(R.id.gameEdit);
		topicEdit = (Button) findViewById(R.id.topicEdit);
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		
		User u = User.getCurrentUser();
		
		// Without a logged-in user name the login field is hidden; otherwise it shows the name and
		// is made read-only by turning off focus, clicks and the enabled state.
		if (u == null || TextUtils.isEmpty(u.getUser())) {
			loginEdit.setVisibility(View.GONE);
		} else {
			loginEdit.setText(u.getUser());
			
			loginEdit.setFocusable(false);
			loginEdit.setFocusableInTouchMode(false);
			loginEdit.setClickable(false);
			loginEdit.setEnabled(false);
		}
		
		// The game field is a Button showing this app's game name; turning off focus and clicks
		// keeps it display-only.
		gameEdit.setText(BaseApplication.getInstance().getString(R.string.game_name));
		gameEdit.setFocusable(false);
		gameEdit.setFocusableInTouchMode(false);
		gameEdit.setClickable(false);
		
		topicEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTopicsPicker();
			}
		});
		
		// The conditions text is HTML from resources; a tap anywhere on it opens the terms page in
		// WebViewActivity through the url extra.
		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setText(Html.fromHtml(getString(R.string.contact_us_conditions)));
		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactUsActivity.this, WebViewActivity.class);
				intent.putExtra("url", "https://gameclubus.com/wp/terms.html");
				startActivity(intent);
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!initialized) {
			new InitializaztionTask().execute();
		}
	}

	private void showTopicsPicker() {
		// Kept so Cancel or a dismiss can undo changes, because the wheel listener below writes
		// selectedCategoryIndex live while the user scrolls.
		final int previousSelectedPocition = selectedCategoryIndex;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);
		final CenteredListView picker = (CenteredListView) view.findViewById(R.id.yearPicker);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_cell);
		for (Category category : categoriesList) {
			adapter.add(category.name);
		}
		picker.setAdapter(adapter);
		picker.setCellHeight(DIPConvertor.dptopx(48));
		// With no topic chosen yet, the wheel starts on the first entry.
		picker.setSelectedIndex(selectedCategoryIndex == -1 ? 0 : selectedCategoryIndex);
		picker.setInfinite(false);
		
		builder.setCancelable(true);
		builder.setView(view);
		builder.setTitle(getString(R.string.contact_us_topic));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// With no topics loaded there is nothing to pick, so OK leaves the topic button
				// unchanged.
				if (categoriesList.isEmpty()) {
					return;
				}
				// If OK is pressed without moving the wheel, no selection event has fired and the
				// index is still -1, so the first topic, which the wheel was showing, is taken.
				if (selectedCategoryIndex == -1) {
					selectedCategoryIndex = 0;
				}
				topicEdit.setText(categoriesList.get(selectedCategoryIndex).name);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				selectedCategoryIndex = previousSelectedPocition;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				selectedCategoryIndex = previousSelectedPocition;
			}
		});
		picker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(CenteredListView listView, int selectedIndex) {
				selectedCategoryIndex = selectedIndex;
			}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void submit() {
		// Checks run in this order and stop at the first failure with one error box: name, e-mail
		// present, e-mail pattern, topic, comment. Login and issue are optional.
		if (TextUtils.isEmpty(nameEdit.getText())) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_name);
			return;
		}
		if (TextUtils.isEmpty(emailEdit.getText())) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_e_mail);
			return;
		}
		if (!EMAIL_PATERN.matcher(emailEdit.getText()).find()) {
			MessageBox.show(this, R.string.error, R.string.contact_us_invalid_email_address);
			return;
		}
		if (selectedCategoryIndex == -1) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_select_a_topic);
			return;
		}
		if (TextUtils.isEmpty(commentEdit.getText())) {
			MessageBox.show(this, R.string.error, R.string.contact_us_please_fill_in_your_comment);
			return;
		}
		
		new SubmitTask().execute();
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		private String errorMessage;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				User user = User.getCurrentUser();
				
				// Anonymous users may submit too; credentials are only sent when available
				String username = user != null ? user.getUser() : null;
				String sessionId = user != null ? user.getSession() : null;
				String issue = issueEdit.getText().toString();
				
				List<NameValuePair> args = new ArrayList<NameValuePair>(8);
				args.add(new BasicNameValuePair("json", "1"));
				// usr and sid go out as a pair, and only when both are non-empty.
				if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(username)) {
					args.add(new BasicNameValuePair("usr", username));
					args.add(new BasicNameValuePair("sid", sessionId));
				}
				args.add(new BasicNameValuePair("gameid", Integer.toString(Game.getInstance().getGameId())));
				// A blank issue is left out of the request entirely rather than sent empty.
				if (!TextUtils.isEmpty(issue)) {
					args.add(new BasicNameValuePair("issue", issue));
				}
				args.add(new BasicNameValuePair("name", nameEdit.getText().toString()));
				args.add(new BasicNameValuePair("email", emailEdit.getText().toString()));
				// selectedCategoryIndex is not -1 here, because submit() checks it before starting
				// this task.
				args.add(new BasicNameValuePair("category", categoriesList.get(selectedCategoryIndex).id));
				args.add(new BasicNameValuePair("Your_Comments", commentEdit.getText().toString()));
				args.add(new BasicNameValuePair("key", key));
				
				HttpResponse response = SharedHTTPClient.executePost("https://www.arcade.example/cgi-bin/contactus2.plx", args);
				// No response, or any status outside 200 to 299, counts as failure.
				if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
					throw new Exception();
				}
				String result = InputStreamUtils.toString(response.getEntity().getContent());
				JSONObject json = new JSONObject(result);
				// A non-zero code carries a server message, which onPostExecute shows in place of
				// the generic error text.
				if (json.getInt("code") != 0) {
					errorMessage = json.getString("message");
					throw new Exception();
				}
				
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			dialog.dismiss();
			
			// Both outcomes close the activity when OK is tapped; only the title and message
			// differ.
			if (result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.contact_us_title);
				builder.setMessage(R.string.contact_us_submitted);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);
				builder.setTitle(R.string.error);
				// errorMessage is set only when the server answered with a non-zero code; network
				// and parse failures fall back to the generic text.
				builder.setMessage(TextUtils.isEmpty(errorMessage) ? getString(R.string.contact_us_error) : errorMessage);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
		}
	}
	
	private class InitializaztionTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Account details fetched in the background and applied to the form fields in
		 * onPostExecute.
		 */
		private String email, name;
		private ProgressDialog dialog;  

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(ContactUsActivity.this, getString(R.string.wait), null);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				List<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("json", "1"));
				// Asks for the topic names in the app's locale resource string, upper-cased.
				args.add(new BasicNameValuePair("lang", getString(R.string.locale).toUpperCase()));
				
				HttpResponse response = SharedHTTPClient.executeGet("http://www.arcade.example/cgi-bin/contactus2.plx", args);
				if (response == null || response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
					throw new Exception();
				}
				String result = InputStreamUtils.toString(response.getEntity().getContent());
				JSONObject json = new JSONObject(result);
				if (json.getInt("code") != 0) {
					throw new Exception();
				}
				
				key = json.getString("key");
				JSONObject categories = json.getJSONObject("categories");
				
				// Each entry of categories maps an id to a display name; topics are appended in
				// the order keys() yields them.
				@SuppressWarnings("unchecked")
				Iterator<String> keys = categories.keys();
				while (keys.hasNext()) {
					String id = keys.next();
					String name = categories.getString(id);
					categoriesList.add(new Category(id, name));
				}
				
				User u = User.getCurrentUser();
				
				// The account lookup runs only when there is a session, and its failure is
				// swallowed, so the topics still count as loaded and the task still reports
				// success.
				if (u != null && !TextUtils.isEmpty(u.getSession())) {
					try {
						Map<String, String> accountInfo = ApiWrapper.requestAction("account", null);
						for (String key : accountInfo.keySet()) {
							Log.d(key + " = " + accountInfo.get(key));
						}
						email = accountInfo.get("email");
						
						// real_name holds a JSON object of its own; e.g. first_name X and
						// last_name Y give the name "X Y".
						JSONObject realName = new JSONObject(accountInfo.get("real_name"));
						name = realName.getString("first_name") + " " + realName.getString("last_name");
					} catch (Exception e) {
						if (Log.LOG_ENABLED) {
							Log.w("Cannot load account information");
							e.printStackTrace();
						}
					}
				}
				
				// Written on the background thread and read by onResume on the UI thread.
				initialized = true;
				return true;
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					e.printStackTrace();
				}
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Any exception from dismissing the progress dialog is ignored so the rest of the
			// method still runs.
			try {
				dialog.dismiss();
			} catch (Exception e) {}
			
			// Pre-filling runs even after a failed load, and a field is overwritten only when the
			// account supplied a value.
			if (!TextUtils.isEmpty(email)) {
				emailEdit.setText(email);
			}
			if (!TextUtils.isEmpty(name)) {
				nameEdit.setText(name);
			}
			
			if (!result) {
				// If the connection helper reports that it handled a missing connection, no second
				// error is shown; otherwise a message posted through Messenger offers OK, which
				// closes the screen.
				if (InternetConnection.notifyUserIfNoConnection(ContactUsActivity.this)) {
					return;
				}
				
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(getString(R.string.error));
				builder.setMessage(getString(R.string.contact_us_error));
				builder.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				Messenger.getInstance().postMessage(builder.create());
			}
		}
	}
	
	/**
	 * A topic as sent by the server: id goes out as the category parameter, and name is shown in
	 * the picker and on the topic button.
	 */
	private static class Category {
		String id;
		String name;
		
		Category(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}
}
