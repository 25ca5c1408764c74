/*
 * Collects VIP registration details in a form, prefills it from the account record, validates it,
 * optionally checks the postal code with the server, then registers and logs in. onCreate binds
 * the views and starts getPlayerInfo, whose callback flattens the account response into user_info
 * and calls initView, which in turn builds the picker dialogs through initPickers.
 * sumbitButtonClick validates the form and sends the first valid submit to checkZip; a zero code
 * there leads to signUpVIP, while any other code sets userWasWarned so the next valid submit
 * registers directly. isCountryUSA, set by initLocationView, decides which fields validation
 * requires.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.manageaccount.CountriesManager;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.base.utils.StringListCell;
import com.zenberel.utils.CenteredListView;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipSignupActivity extends BaseActivity {

	/**
	 * Result code used when the response is null or has no "code" entry; it matches neither 0, 33
	 * nor 38, so it always lands in the generic failure branch.
	 */
	public static final int BAD_RESPONSE = 99;
	/**
	 * Keys of the launching intent's extras, read again when logging in after registration and
	 * forwarded to ConfirmSignupActivity by codeClick.
	 */
	public static final String INTENT_PARAM_LOGIN = "login";
	public static final String INTENT_PARAM_PASSWORD = "password";

	Button genderButton;
	Button countryButton;
	Button stateButton;
	Button secretQuestionButton;
	Button termsButton;
	Button confirmButton;

	EditText firstNameEdit;
	EditText lastNameEdit;
	EditText emailEdit;
	EditText emailConfirmEdit;
	EditText answerEdit;
	EditText cityEdit;
	EditText addressEdit;
	EditText postalCodeEdit;
	EditText provinceEdit;

	CheckBox termsCheckBox;

	TextView postalCodeLabel;

	ViewGroup cityFrame;
	ViewGroup addressFrame;
	ViewGroup stateFrame;
	ViewGroup provinceFrame;
	ViewGroup postalCodeFrame;
	FrameLayout emailFrame;
	FrameLayout emailConfirmFrame;

	String[] genderList;
	CenteredListView countryPicker;
	CenteredListView statePicker;
	Adapter countryAdapter;
	Adapter stateAdapter;

	String termsUrl = "";

	/**
	 * Assigned only by initLocationView from the country button's text; when true, validation also
	 * requires the postal code and the state.
	 */
	private Boolean isCountryUSA = false;
	/**
	 * Starts false and becomes true only after a zip check returns a nonzero code; from then on a
	 * valid submit skips checkZip and registers at once.
	 */
	private Boolean userWasWarned = false;
	/**
	 * Filled by getPlayerInfo with the account fields, nested objects stored as "field_key"
	 * entries; read by initView, by initPickers for "geo" and by codeClick for "nopass".
	 */
	private Map<String,String> user_info = new HashMap<String,String>();
	/**
	 * Country code used to preselect the country picker; stays "US" unless the account's "geo"
	 * JSON yields a "country" value.
	 */
	private String user_location = "US";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_registration_layout);

		genderList = new String[]{getString(R.string.male), getString(R.string.female)};

		confirmButton = (Button) findViewById(R.id.confirmButton);
		genderButton = (Button) findViewById(R.id.genderButton );
		countryButton = (Button) findViewById(R.id.countryButton );
		stateButton = (Button) findViewById(R.id.stateButton );
		secretQuestionButton= (Button) findViewById(R.id.secretQuestionButton );
		termsButton= (Button) findViewById(R.id.termsButton );

		firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
		lastNameEdit= (EditText) findViewById(R.id.lastNameEdit);
		emailEdit= (EditText) findViewById(R.id.emailEdit);
		emailConfirmEdit= (EditText) findViewById(R.id.emailConfirmEdit);
		answerEdit = (EditText) findViewById(R.id.answerEdit);
		cityEdit = (EditText) findViewById(R.id.cityEdit);
		addressEdit = (EditText) findViewById(R.id.addressEdit);
		postalCodeEdit = (EditText) findViewById(R.id.postalCodeEdit);
		provinceEdit = (EditText) findViewById(R.id.provinceEdit);

		termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);

		postalCodeLabel = (TextView) findViewById(R.id.postalCodeLabel);

		cityFrame = (ViewGroup) findViewById(R.id.cityFrame) ;
		addressFrame = (ViewGroup) findViewById(R.id.addressFrame);
		stateFrame = (ViewGroup) findViewById(R.id.stateFrame);
		provinceFrame = (ViewGroup) findViewById(R.id.provinceFrame);
		postalCodeFrame = (ViewGroup) findViewById(R.id.postalCodeFrame);

		emailFrame = (FrameLayout) findViewById(R.id.emailFrame);
		emailConfirmFrame = (FrameLayout) findViewById(R.id.emailConfirmFrame);

		// Next, Done or Enter on the last name hides the keyboard and clicks the gender button,
		// which opens the gender dialog once initPickers has attached its listener.
		lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The event is null for IME actions, so it is checked before reading the key code;
				// returning true consumes the action.
				if ((actionId == EditorInfo.IME_ACTION_NEXT) ||  //
						(actionId == EditorInfo.IME_ACTION_DONE) ||//
						((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(lastNameEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					genderButton.performClick();
					return true;
				}

				return false;
			}
		});

		// Runs after every view is bound, because its callback prefills fields and attaches the
		// picker listeners.
		getPlayerInfo();
	}

	public void cancelButtonClick(View v)
	{
		finish();
	}

	/**
	 * Checks run in a fixed order, required fields, matching emails, then the terms box, and each
	 * later check runs only if the earlier ones passed, so only the first failure is reported; for
	 * example an empty city with an unchecked box shows only the required-fields message. Outside
	 * the USA postal code and state are not required; province is never required.
	 */
	public void sumbitButtonClick(View v)
	{
		boolean isValid = true;
		String errorMessage = null;

		if (isCountryUSA)
		{
			if ((genderButton.getText().length() <= 0) || (countryButton.getText().length() <= 0) || (secretQuestionButton.getText().length() <= 0) || (firstNameEdit.getText().length() <= 0) || (lastNameEdit.getText().length() <= 0) || (emailEdit.getText().length() <= 0) || (postalCodeEdit.getText().length() <= 0) || (stateButton.getText().length() <= 0) || (emailConfirmEdit.getText().length() <= 0) || (answerEdit.getText().length() <= 0) || (cityEdit.getText().length() <= 0) || (addressEdit.getText().length() <= 0))
			{
				isValid = false;
				errorMessage = getResources().getString(R.string.vip_signup_validation);
			}
		}
		else
		{
			if ((genderButton.getText().length() <= 0) || (countryButton.getText().length() <= 0) || (secretQuestionButton.getText().length() <= 0) || (firstNameEdit.getText().length() <= 0) || (lastNameEdit.getText().length() <= 0) || (emailEdit.getText().length() <= 0) || (emailConfirmEdit.getText().length() <= 0) || (answerEdit.getText().length() <= 0) || (cityEdit.getText().length() <= 0) || (addressEdit.getText().length() <= 0))
			{
				isValid = false;
				errorMessage = getResources().getString(R.string.vip_signup_validation);
			}
		}

		if (isValid)
		{
			if (!emailConfirmEdit.getText().toString().equals(emailEdit.getText().toString()))
			{
				isValid = false;
				errorMessage = getResources().getString(R.string.vip_signup_validation2);
			}
		}

		if (isValid)
		{
			if (!termsCheckBox.isChecked())
			{
				isValid = false;
				errorMessage = getResources().getString(R.string.vip_signup_validation3);
			}
		}

		if (isValid)
		{
			// The zip check runs for every country, not only the USA, and only until one check has
			// failed.
			if (!userWasWarned)
			{
				checkZip();
			}
			else
			{
				signUpVIP();
			}
		}
		else
		{
			MessageBox.show(this, "Error", errorMessage);
		}

	}

	/**
	 * Reads the form on a background thread, converts the displayed country and question to their
	 * codes, posts "vip_register" and reports the outcome on the UI thread.
	 */
	private void signUpVIP()
	{
		new AsyncTask<Void, Void, Map<String, String>>()
		{
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				dialog = ProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
			}

			@Override
			protected Map<String, String> doInBackground(Void... arg0)
			{
				// The button shows a country name; the server receives the code CountriesManager
				// maps it to.
				String country = CountriesManager.getCode(countryButton.getText().toString());
				// Stays -1 if no question text matches; the loop has no break, so the last match
				// wins, and the value sent comes from secretQuestionIndexes at that position
				// rather than the position itself.
				int secretQuestionIndex = -1;

				for (int i = 0; i < ManageAccountActivity.secretQuestionsList.length; i++)
				{
					if (ManageAccountActivity.secretQuestionsList[i].compareTo(secretQuestionButton.getText().toString()) == 0)
					{
						secretQuestionIndex = ManageAccountActivity.secretQuestionIndexes[i];
					}
				}

				Map<String, String> dict = new HashMap<String, String>();
				dict.put("first_name", firstNameEdit.getText().toString());
				dict.put("last_name", lastNameEdit.getText().toString());
				// Only the first character of the displayed gender label is sent; validation has
				// already required a nonempty label, so substring(0, 1) has a character to take.
				dict.put("gender", genderButton.getText().toString().substring(0, 1));
				dict.put("country", country);
				dict.put("city", cityEdit.getText().toString());
				dict.put("address", addressEdit.getText().toString());
				dict.put("state", stateButton.getText().toString());
				dict.put("province", provinceEdit.getText().toString());
				dict.put("zip", postalCodeEdit.getText().toString());
				dict.put("email", emailEdit.getText().toString());
				dict.put("question", Integer.toString(secretQuestionIndex));
				dict.put("answer", answerEdit.getText().toString());
				// Always "1", because this method is reached only from a submit that passed the
				// terms checkbox check.
				dict.put("terms", Integer.toString(1));

				try
				{
					// Any exception is logged and null is returned, which onPostExecute turns into
					// BAD_RESPONSE.
					return ApiWrapper.requestAction("vip_register", dict);
				}
				catch (Exception e)
				{
					Log.e("ContentValues", "VIP registration failed.");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Map<String, String> result)
			{
				super.onPostExecute(result);
				dialog.dismiss();

				// Defaults to BAD_RESPONSE; a present code is parsed as an integer, and a
				// non-numeric value makes parseInt throw.
				int resultCode = BAD_RESPONSE;

				if ((result != null) && (result.get("code") != null))
				{
					resultCode = Integer.parseInt(result.get("code"));
				}

				// Code 0 shows a non-cancelable success dialog, so the login can only start
				// through its OK button.
				if (resultCode == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(VipSignupActivity.this);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The login and password come from the launching intent, not from this
							// form; an account with no password logs in with its current session.
							LoginTask task = new LoginTask(VipSignupActivity.this, getIntent().getStringExtra(INTENT_PARAM_LOGIN), getIntent().getStringExtra(INTENT_PARAM_PASSWORD), ApiWrapper.getSession(), null);
							task.setShowsProgressDialog();
							task.execute();
						}
					});
					builder.setMessage(R.string.vip_signup_congratulations).setTitle(R.string.success).create().show();
				}
				else
				{
					// 33 maps to the bad email message and 38 to the bad zip message; every other
					// code, BAD_RESPONSE included, shows the generic failure.
					switch (resultCode)
					{
						case 33:
							MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_email);
							break;
						case 38:
							MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
							break;

						default:
							MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed);
							break;
					}
				}
			}
		}.execute();
	}

	/**
	 * Posts "checkzip" with the zip, city and state text; code 0 continues straight to signUpVIP,
	 * and any other code, a failed request included, warns the user once and sets userWasWarned.
	 */
	private void checkZip()
	{
		new AsyncTask<Void, Void, Map<String, String>>()
		{
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				dialog = ProgressDialog.show(VipSignupActivity.this, getString(R.string.wait), null);
			}

			@Override
			protected Map<String, String> doInBackground(Void... arg0)
			{
				Map<String, String> dict = new HashMap<String, String>();
				dict.put("zip", postalCodeEdit.getText().toString());
				dict.put("city", cityEdit.getText().toString());
				dict.put("state", stateButton.getText().toString());

				try
				{
					return ApiWrapper.requestAction("checkzip", dict);
				}
				catch (Exception e)
				{
					Log.e("ContentValues", "Zip code checking failed.");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Map<String, String> result)
			{
				super.onPostExecute(result);
				dialog.dismiss();

				int resultCode = BAD_RESPONSE;

				if ((result != null) && (result.get("code") != null))
				{
					resultCode = Integer.parseInt(result.get("code"));
				}

				if (resultCode == 0)
				{
					signUpVIP();
				}
				else
				{
					// After a failed zip check the user has been warned, so the next submit
					// registers without checking again.
					userWasWarned = true;
					MessageBox.show(VipSignupActivity.this, R.string.error, R.string.vip_signup_failed_bad_zip);
				}
			}
		}.execute();
	}

	public void termsButtonClick(View v)
	{
		Intent i = new Intent(VipSignupActivity.this, WebViewActivity.class);
		// Opens a fixed terms page in WebViewActivity, passed under the "url" extra.
		i.putExtra("url", "https://vendor.example/wp/terms.html");
		startActivity(i);
	}

	/**
	 * Forwards the intent's login and password plus the account's "nopass" value, which is null
	 * when the account response had no such field.
	 */
	public void codeClick(View v)
	{
		Intent i = new Intent(VipSignupActivity.this, ConfirmSignupActivity.class);
		i.putExtra("username", getIntent().getStringExtra(INTENT_PARAM_LOGIN));
		i.putExtra("password", getIntent().getStringExtra(INTENT_PARAM_PASSWORD));
		i.putExtra("noPass",user_info.get("nopass"));
		startActivity(i);
	}

	/**
	 * Builds the pickers, then chooses one of four email layouts from user_info: unverified with
	 * an address, a pending "email_new", verified, or none of these.
	 */
	private void initView()
	{
		initPickers();
		// The address is compared with the text "null" as well, so a literal "null" string is not
		// copied into the fields.
		if (("N".equals(user_info.get("email_verified"))) && (!"null".equals(user_info.get("email"))))
		{//only if email not verified
			confirmButton.setVisibility(View.VISIBLE);
			emailEdit.setText(user_info.get("email"));
			emailConfirmEdit.setText(user_info.get("email"));
		}
		else if(user_info.containsKey("email_new"))
		{//only if email not verified
			confirmButton.setVisibility(View.VISIBLE);
			emailFrame.setVisibility(View.VISIBLE);
			emailConfirmFrame.setVisibility(View.VISIBLE);
		}
		else if ("Y".equals(user_info.get("email_verified")))
		{// only if email verified
			confirmButton.setVisibility(View.GONE);
			emailFrame.setVisibility(View.GONE);
			emailConfirmFrame.setVisibility(View.GONE);
			emailEdit.setText(user_info.get("email"));
			emailConfirmEdit.setText(user_info.get("email"));
		}
		else
		{//neverSet
			confirmButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches the address section between US state and other-country province by comparing the
	 * country text with "USA" case-insensitively, and keeps isCountryUSA in step for validation.
	 */
	private void initLocationView()
	{
		if (countryButton.getText().toString().equalsIgnoreCase("USA"))
		{
			isCountryUSA = true;
			stateFrame.setVisibility(View.VISIBLE);
			provinceFrame.setVisibility(View.GONE);
			postalCodeEdit.setHint(getResources().getString(R.string.vip_signup_address4_3));
			postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5_2));
		}
		else
		{
			isCountryUSA = false;
			provinceFrame.setVisibility(View.VISIBLE);
			stateFrame.setVisibility(View.GONE);
			postalCodeLabel.setText(getResources().getString(R.string.vip_signup_address5));
		}
		// City, address and postal code are shown for every country.
		cityFrame.setVisibility(View.VISIBLE);
		addressFrame.setVisibility(View.VISIBLE);
		postalCodeFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the country, state, gender and secret question dialogs and attaches them to their
	 * buttons; until this runs the buttons have no click listeners.
	 */
	private void initPickers()
	{

		// Init country picker
		final Dialog countryDialog;
		AlertDialog.Builder builderCountry = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);

		try
		{
			// "geo" holds a JSON string; a parse error or a missing "country" key throws
			// JSONException, leaving user_location at its current value.
			if (user_info.get("geo") != null)
				user_location = (new JSONObject(user_info.get("geo"))).getString("country");
		}
		catch (JSONException e)
		{
			//do nothing if no geo data
		}

		// Both list pickers inflate the same layout and look up the list by the id yearPicker.
		countryPicker = (CenteredListView) v.findViewById(R.id.yearPicker);
		countryAdapter = new Adapter(this, CountriesManager.countryList());
		countryPicker.setAdapter(countryAdapter);
		countryPicker.setCellHeight(DIPConvertor.dptopx(48));
		// getIndexCountry returns 0 for an unknown code, so such a code preselects the first
		// country; the text set next is overwritten by the geo country, and the adapter position
		// is then set to the same index so OK without scrolling keeps it.
		countryPicker.setSelectedIndex(getIndexCountry(user_location));
		countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
		countryButton.setText(CountriesManager.countryList().get(getIndexCountry(user_location)));
		countryAdapter.setCurrentPosition(getIndexCountry(user_location));
		countryPicker.setInfinite(false);

		// Called after the country text is set, so isCountryUSA and the visible fields match the
		// preselected country.
		initLocationView();

		builderCountry.setCancelable(true);
		builderCountry.setView(v);
		builderCountry.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// OK commits the last scrolled position; Cancel leaves the button and layout
				// unchanged, though the adapter keeps the scrolled position for the next opening.
				countryButton.setText(countryAdapter.getItem(countryAdapter.getCurrentPoition()));
				initLocationView();
			}
		});
		builderCountry.setNegativeButton(R.string.cancel, null);
		countryDialog = builderCountry.create();

		// Scrolling only records the position in the adapter; the button text changes when OK is
		// pressed.
		countryPicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(CenteredListView parent, int position)
			{
				countryAdapter.setCurrentPosition(position);

			}
		});

		// Init state picker
		final Dialog stateDialog;
		AlertDialog.Builder builderState = new AlertDialog.Builder(this);
		View vState = LayoutInflater.from(this).inflate(R.layout.centered_list_layout, null);

		// State picker starts at index 0, but the state button's text is set only when OK is
		// pressed.
		statePicker = (CenteredListView) vState.findViewById(R.id.yearPicker);
		stateAdapter = new Adapter(this, CountriesManager.USAStates());
		statePicker.setAdapter(stateAdapter);
		statePicker.setCellHeight(DIPConvertor.dptopx(48));
		statePicker.setSelectedIndex(0);
		stateAdapter.setCurrentPosition(0);
		statePicker.setInfinite(false);

		builderState.setCancelable(true);
		builderState.setView(vState);
		builderState.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				stateButton.setText(stateAdapter.getItem(stateAdapter.getCurrentPoition()));
			}
		});
		builderState.setNegativeButton(R.string.cancel, null);
		stateDialog = builderState.create();

		statePicker.setOnItemSelectedListener(new CenteredListView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(CenteredListView parent, int position)
			{
				stateAdapter.setCurrentPosition(position);

			}
		});

		// Init gender picker
		final Dialog genderDialog = new AlertDialog.Builder(this).setSingleChoiceItems(genderList, -1, new DialogInterface.OnClickListener()
		{
			// No item is checked initially (-1); a tap sets the label and closes the dialog.
			public void onClick(DialogInterface dialog, int which)
			{
				genderButton.setText(genderList[which]);
				dialog.dismiss();
			}
		}).create();

		// Uses the same question list that signUpVIP searches to find the question's index.
		final Dialog secretQuestionDialog = new AlertDialog.Builder(this).setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, -1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				secretQuestionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
				dialog.dismiss();
			}
		}).create();

		// Each button shows a dialog built once above, so the pickers keep their positions between
		// openings.
		countryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				countryDialog.show();
			}
		});

		stateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stateDialog.show();
			}
		});

		secretQuestionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View secretQuestionBtn)
			{
				secretQuestionDialog.show();
			}
		});

		genderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				genderDialog.show();
			}
		});

	}

	/**
	 * Fetches the "account" record without parameters or a progress dialog, then prefills the form
	 * through initView.
	 */
	private void getPlayerInfo()
	{
		new AsyncTask<Void, Void, Map<String, String>>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void ... arg0) {
				try
				{
					return ApiWrapper.requestAction("account", null);
				}
				catch (Exception e)
				{
					Log.e("ContentValues", "getting player info failed.");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Map<String,String> result)
			{
				super.onPostExecute(result);

				if (result != null)
				{
					// A nonzero code skips the copy into user_info but initView still runs, so the
					// form falls back to its defaults.
					if (Integer.parseInt(result.get("code")) == 0)
					{
						for (String field : result.keySet()) {
							// These four fields hold nested JSON objects and are flattened, e.g.
							// address {"city":"X"} becomes "address_city" = "X"; a value that
							// fails to parse as an object is dropped, keeping any keys already
							// copied.
							if (field.equals("address")||field.equals("real_name")||field.equals("question")||field.equals("avatar"))
							{
								// Nested JSON objects are flattened into "field_key" entries
								JSONObject nestedObject = null;
								try
								{
									nestedObject = new JSONObject(result.get(field));
									Iterator<String> iter = nestedObject.keys();
									while (iter.hasNext())
									{
										String innerKey = iter.next();
										user_info.put(field + "_" + innerKey, nestedObject.getString(innerKey));
									}
								}
								catch (JSONException e) { }
							}
							else
							{
								user_info.put(field,result.get(field));
							}

						}
					}
					initView();
				}
				else
				{
					// Without a response initView never runs, so the pickers stay unbuilt and
					// their buttons do nothing.
					MessageBox.show(VipSignupActivity.this, R.string.error, R.string.try_again);
				}
			}
		}.execute();
	}

	/**
	 * Linear search converting each listed country name to its code; returns the first match's
	 * index, or 0 when no name matches.
	 */
	private Integer getIndexCountry(String countryCode)
	{
		int result = 0;
		for(int i = 0; i<CountriesManager.countryList().size(); i++)
		{
			if(CountriesManager.getCode(CountriesManager.countryList().get(i)).equals(countryCode))
			{
				result= i;
				break;
			}
		}
		return result;
	}

	/**
	 * List adapter that also remembers the picker's last selected position, which the dialogs' OK
	 * buttons read to set the button text.
	 */
	private class Adapter extends ArrayAdapter<String>
	{
		int position;

		public Adapter(Context context, List<String> objects)
		{
			// The layout given to super is not used for rows here, because getView inflates
			// string_list_cell itself.
			super(context, R.layout.year_list_cell, objects);
		}

		public int getCurrentPoition()
		{
			return position;
		}

		public void setCurrentPosition(int position)
		{
			this.position = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			StringListCell v;
			// A recycled view is cast straight to StringListCell, since this adapter only ever
			// creates that cell type.
			if (convertView != null)
			{
				v = (StringListCell) convertView;
			}
			else
			{
				v = (StringListCell) getLayoutInflater().inflate(R.layout.string_list_cell, null);
			}
			v.setItem(getItem(position));
			return v;
		}
	}

}
