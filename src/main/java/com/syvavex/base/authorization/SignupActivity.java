/*
 * Builds a sign-up screen that checks a new-account form on the device, asks the server whether
 * the typed name is free while the user types, fetches a captcha image and submits the
 * registration, with each network call in a background task. onCreate wires the views, fills in
 * and locks the recommender field from an asset or preferences, builds the year-of-birth picker
 * dialog and starts the first captcha download. That download stores the captcha key, which the
 * registration later sends along with the typed code. signupButtonClick runs quickCheck first and
 * starts RegitrationTask only if it passes. On success, the confirmation dialog's OK button starts
 * a LoginTask with the same name and password, and onPause cancels any registration still running.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.utils.YearListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;
import com.zenberel.utils.UDID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends BaseActivity
{
	/**
	 * Year adapter shared by the picker list and the dialog's OK button; the position it stores,
	 * not the list's own selection, is what OK reads.
	 */
	private Adapter adapter;
	
	EditText userName;
	TextView note;
	ImageView captcha;
	Button editYear;
	TextView yobNote;
	TextView captchaText;
	/**
	 * Written on the background thread by each captcha download and sent as "key" with the
	 * registration, so it pairs with the most recently fetched image.
	 */
	private String captchaKey = null;
	TextView captchaError;
	TextView passNote;
	TextView captchaNote;
	TextView passText;
	TextView passConfirmText;
	EditText recommenderEdit;
	
	/**
	 * Non-null only while a registration is in flight; onPostExecute and onCancelled clear it and
	 * onPause cancels it.
	 */
	RegitrationTask registrationTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_layout);
		
		captchaError = (TextView) findViewById(R.id.errorCaptchaMessage);
		userName = (EditText) findViewById(R.id.username);
		captcha = (ImageView) findViewById(R.id.captcha);
		note = (TextView) findViewById(R.id.checkLoginNote);
		editYear = (Button) findViewById(R.id.year);
		note.setText(getResources().getString(R.string.signup_note1));
		note.setTextColor(Color.BLACK);
		
		captchaText = (TextView) findViewById(R.id.captchaText);
		
		captchaNote = (TextView) findViewById(R.id.captchaNote);
		passNote = (TextView) findViewById(R.id.passNote);
		passText = (TextView) findViewById(R.id.passwd);
		passConfirmText = (TextView) findViewById(R.id.confirm_passwd);
		
		yobNote = (TextView) findViewById(R.id.yobNote);
		
		recommenderEdit = (EditText) findViewById(R.id.recommender);
		
		// Restore recommender name from assets if present
		String recommender = null;
		// Any failure opening or reading the asset is swallowed, leaving recommender null so the
		// preferences are tried next.
		try {
			recommender = InputStreamUtils.toString(getAssets().open("recommender.txt"));
		} catch (Exception e) { }
		
		// Not present in assets, try to get from shared preferences
		if (TextUtils.isEmpty(recommender)) {
			SharedPreferences settings = getSharedPreferences("referral.settings",
					Context.MODE_PRIVATE);
			recommender = settings.getString("referral", null);
		}
		
		// A recommender from either source is shown and the field disabled so it cannot be edited;
		// otherwise the field stays empty and editable.
		if (!TextUtils.isEmpty(recommender)) {
			recommenderEdit.setText(recommender);
			recommenderEdit.setEnabled(false);
		}

		// Set up dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = LayoutInflater.from(this).inflate(
				R.layout.centered_list_layout, null);
		CenteredListView lv = (CenteredListView) view
				.findViewById(R.id.yearPicker);

		GregorianCalendar now = new GregorianCalendar();
		int endYear = now.get(Calendar.YEAR);
		int startYear = 1923;

		// The list runs from startYear to the current year inclusive, one entry per year.
		List<Integer> years = new ArrayList<Integer>();
		for (int i = startYear; i <= endYear; i++)
			years.add(i);

		// Set adapter, cell height and initial selected index
		adapter = new Adapter(this, years);
		lv.setAdapter(adapter);
		lv.setCellHeight(DIPConvertor.dptopx(48));
		// Starts the picker in the middle of the range, e.g. endYear − startYear = 100 gives index
		// 50, the 51st of 101 entries; the adapter is set too because OK reads the adapter, which
		// would otherwise stay at position 0.
		int index = (endYear - startYear) / 2;
		lv.setSelectedIndex(index);
		adapter.setCurrentPosition(index);
		lv.setInfinite(false);

		builder.setCancelable(true);
		builder.setView(view);
		builder.setTitle(getString(R.string.signup_birth_label));
		final Dialog yearDialog = builder.setPositiveButton(
				getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Copies the year at the adapter's tracked position into the button text;
						// quickCheck treats empty button text as no year chosen.
						editYear.setText(adapter
								.getItem(adapter.getCurrentPoition()).toString());
						
					}
				}).setNegativeButton(R.string.cancel, null).create();

		// Keeps the adapter's position in step with the list as it scrolls, so OK picks the year
		// currently centred.
		lv.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(CenteredListView parent, int position) {
				adapter.setCurrentPosition(position);
			}
		});
		
		// Tapping the error text shown after a failed download retries the captcha.
		captchaError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCaptcha();
			}
		});
		editYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yearDialog.show();
			}
		});
		
		// Empty text cancels any queued or running name check and restores the default note; a
		// changed, non-empty name replaces any queued check with a fresh post.
		userName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					handler.removeCallbacks(checkNameRunnable);
					if (checkNameTask != null)
						checkNameTask.cancel(true);
					note.setText(getResources().getString(R.string.signup_note1));
					note.setTextColor(Color.DKGRAY);
				} else if (!s.toString().equals(prevName)) {
					handler.removeCallbacks(checkNameRunnable);
					handler.post(checkNameRunnable);
				}
				// Remembers the text after every change so a callback with identical content does
				// not start another server check.
				prevName = new String(s.toString());
			}

			String prevName = null;

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// Leaving the confirm-password field by Next, Done or Enter hides the keyboard and opens
		// the year dialog through the button's click; event is null for plain IME actions, hence
		// the null test.
		passConfirmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || 
					actionId == EditorInfo.IME_ACTION_DONE ||
					event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passConfirmText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					editYear.performClick();
					
					return true;
				}
				return false;
			}
		});

		// Fetches the first captcha as soon as the screen is built.
		refreshCaptcha();
	}
	
	@Override
	protected void onPause() {
		// Cancelling triggers RegitrationTask.onCancelled, which dismisses its progress dialog and
		// clears the field.
		super.onPause();
		if(registrationTask != null)
			registrationTask.cancel(true);
	}

	/**
	 * Starts a background fetch: ApiWrapper supplies a pair whose name becomes captchaKey and
	 * whose value is the image URL. Any exception yields null, and onPostExecute then shows the
	 * tappable error text instead of the image.
	 */
	public void refreshCaptcha() {
		AsyncTask<Void, Void, Bitmap> downloadBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					BasicNameValuePair url = ApiWrapper.getCaptchaUrl();
					captchaKey = url.getName();
					return SharedHTTPClient
							.downloadBitmap(url.getValue());
				} catch (Exception e) {
					if(Log.LOG_ENABLED){
						Log.e("Cannot downlaod captcha");
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (result != null) {
					captchaError.setVisibility(View.INVISIBLE);
					captcha.setVisibility(View.VISIBLE);
					captcha.setImageBitmap(result);
				} else {
					captchaError.setVisibility(View.VISIBLE);
					captcha.setVisibility(View.INVISIBLE);
				}
			}

		};

		// While loading, the error text is removed from the layout and the image slot shown; once
		// a result arrives they switch with INVISIBLE, which keeps their space.
		captchaError.setVisibility(View.GONE);
		captcha.setVisibility(View.VISIBLE);
		downloadBitmapTask.execute();
	}

	/**
	 * Created as a field initializer, so it is bound to the thread that builds the activity and
	 * posted name checks run there, where the AsyncTask is started.
	 */
	final Handler handler = new Handler();
	/**
	 * Cancels any check still running before starting a new one, so only the result for the latest
	 * name updates the note.
	 */
	final Runnable checkNameRunnable = new Runnable() {
		@Override
		public void run() {
			if (checkNameTask != null)
				checkNameTask.cancel(true);
			checkNameTask = new AsyncTask<Void, Void, Map<String, String>>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					note.setText("");
					note.setTextColor(Color.BLACK);
				}

				@Override
				protected Map<String, String> doInBackground(Void... params) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", userName.getText().toString());
					try {
						// A failed request is replaced by a map with code "11" and a failure
						// description, so onPostExecute shows that text in red.
						map = ApiWrapper.requestAction("is_name_available", map);
					} catch (Exception e) {
						map = new HashMap<String, String>();
						map.put("code", "11");
						map.put("descr",
								getString(R.string.signup_note1_failed));
					}

					return map;
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					// Code 0 means available and shows the name in green; any other code shows
					// red, using the formatted unavailable text when the description contains
					// "Name", else the raw description.
					if (Integer.parseInt(result.get("code")) == 0) {
						note.setText(String.format(getString(R.string.signup_note1_available),
								userName.getText().toString()));
						note.setTextColor(Color.argb(255, 0, 128, 0));
					} else {
						String descr = result.get("descr");
						if (descr.contains("Name")) {
							note.setText(String.format(getString(R.string.signup_note1_unavailable),
									userName.getText().toString()));
						} else {
							note.setText(descr);
						}
						note.setTextColor(Color.RED);
					}
					// Marks that no check is in flight.
					checkNameTask = null;
				}

			};
			checkNameTask.execute();
		}
	};
	private AsyncTask<Void, Void, Map<String,String>> checkNameTask;

	public void closeButtonClick(View v) {
		this.finish();
	}
	
	/**
	 * The keyboard is hidden whether or not validation passes.
	 */
	public void signupButtonClick(View v) {
		
		if(quickCheck()){
			registrationTask = new RegitrationTask();
			registrationTask.execute();
		}
		
		// hide keyboard at this time
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);	
	}
	
	/**
	 * Checks in order: name, password length at least 4, matching confirmation, chosen year, typed
	 * captcha. It stops at the first failure, colours that field's note red and shows a message
	 * box; e.g. a password "abc" fails on length 3 before the confirmation is compared. Notes are
	 * reset to black only for the checks reached.
	 */
	private boolean quickCheck() {
		if (userName.getText().length() == 0) { 
			note.setText(getResources().getString(R.string.signup_reg_username_error));
			note.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_fill_all);
			return false;
		}
		
		if(passText.getText().length() < 4) {
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_error));
			passNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_reg_passwd_error);
			return false;
		}
		else if (passText.getText().toString().compareTo(passConfirmText.getText().toString()) != 0) {
			passNote.setText(getResources().getString(R.string.signup_reg_passwd_confirm_error));
			passNote.setTextColor(Color.argb(255,255,0,0));
			MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_reg_passwd_confirm_error);
			return false;
		}
		else {
			passNote.setText(getResources().getString(R.string.signup_note2));
			passNote.setTextColor(Color.BLACK);
		}
		
		if (editYear.getText().length() == 0) {
			yobNote.setVisibility(View.VISIBLE);
			yobNote.setText(getResources().getString(R.string.signup_reg_yob_error));
			yobNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_fill_all);
			return false;
		}
		else {
			yobNote.setVisibility(View.GONE);
			yobNote.setText("");
			yobNote.setTextColor(Color.BLACK);
		}

		if (captchaText.getText().length() == 0) {
			captchaNote.setTextColor(Color.argb(255, 255, 0, 0));
			MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_reg_captcha_error);
			return false;
		}
		
		captchaNote.setTextColor(Color.BLACK);
		
		return true;
	}
	
	/**
	 * Shows a progress dialog, sends the form fields with the captcha key, app identifier, game id
	 * and device id to the "register" action, then maps the returned code to a message or to the
	 * success dialog.
	 */
	class RegitrationTask extends AsyncTask<Void, Void, Map<String, String>> {
		
		ProgressDialog waitDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog = ProgressDialog.show(SignupActivity.this,
					getString(R.string.loading), getString(R.string.wait));
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(waitDialog.isShowing())
				waitDialog.dismiss();
			registrationTask = null;
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("key", captchaKey);
			map.put("newusr", userName.getText().toString());
			map.put("recommender", recommenderEdit.getText().toString());
			map.put("password", passText.getText().toString());
			map.put("yob", editYear.getText().toString());
			map.put("code", captchaText.getText().toString());
			map.put("app", Game.getInstance().getAppIdentifier());
			map.put("game_id", Integer.toString(Game.getInstance().getGameId()));
			map.put("udid", UDID.id());
			try {
				// The stored session and user are cleared before the request, so registration is
				// not sent under a previous login.
				ApiWrapper.setSession(null);
				ApiWrapper.setUser(null);
				map = ApiWrapper.requestAction("register", map);
			} catch (Exception e) {
				if(Log.LOG_ENABLED) {
					Log.e("Failed to register");
					e.printStackTrace();
				}
				// Any exception becomes code "11" with the generic failure text, which falls
				// through to the default branch.
				map = new HashMap<String, String>();
				map.put("code", "11");
				map.put("descr", getString(R.string.signup_failed));
			}
			return map;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			if(waitDialog.isShowing())
				waitDialog.dismiss();
			registrationTask = null;
			int code;
			// A null result is treated as code 99; a code of 0 or below counts as success, any
			// positive code as failure.
			if (result == null) {
				code = 99;
			} else { 
				code = Integer.parseInt(result.get("code"));
			}
			
			if (code > 0) {

				switch (code) {
				// Code 26 rejects the name: besides the message, the note turns red with the
				// unavailable text and focus returns to the name field.
				case 26:
					final String userNameString = userName.getText()
							.toString();
					MessageBox.show(SignupActivity.this,
							R.string.error, String.format(
									getString(R.string.signup_failed_user_name),
									userNameString));
					note.setText(String.format(
							getString(R.string.signup_note1_unavailable),
							userNameString));
					note.setTextColor(Color.RED);
					userName.requestFocus();
					break;

				case 28:
					MessageBox.show(SignupActivity.this,
							R.string.error,
							R.string.signup_failed_bad_password);
					break;

				case 29:
					MessageBox.show(SignupActivity.this,
							R.string.error, R.string.signup_failed_bad_captcha);
					break;
				case 30:
					MessageBox.show(SignupActivity.this,
							R.string.error, R.string.signup_failed_too_yong);
					break;
				
				default:
					MessageBox.show(SignupActivity.this, R.string.error, R.string.signup_failed);
				}
			} else {
				// The dialog cannot be cancelled, so the only way out is OK, which logs in with
				// the name and password just registered.
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginTask loginTask = new LoginTask(SignupActivity.this, userName.getText().toString(),
								passText.getText().toString(), null);
						loginTask.setShowsProgressDialog();
						loginTask.execute();
					}
				});
				builder.setMessage(R.string.signup_success_message);
				builder.setTitle(R.string.signup_success_title);
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}


	/**
	 * Holds the picker's chosen position separately from the list view; getView reuses convertView
	 * when given and otherwise inflates year_list_cell, whose root must be a YearListCell for the
	 * casts to succeed.
	 */
	private class Adapter extends ArrayAdapter<Integer> {
		public Adapter(Context context, List<Integer> objects) {
			super(context, R.layout.year_list_cell, objects);
		}

		int position;

		public int getCurrentPoition() {
			return position;
		}

		public void setCurrentPosition(int position) {
			this.position = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YearListCell cell = null;
			if (convertView != null) {
				cell = (YearListCell) convertView;
			} else {
				LayoutInflater inflater = getLayoutInflater();
				cell = (YearListCell) inflater.inflate(R.layout.year_list_cell,
						null);
			}

			cell.setYear(getItem(position));
			return cell;
		}
	}
}
