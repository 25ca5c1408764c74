/*
 * Lets the user edit a first and last name, both prefilled from the launching intent's extras, and
 * sends them to the server's change_name action on a background task. The result's code decides
 * the outcome. Code 0 returns RESULT_OK with a refresh flag and closes the screen. Code 10 shows
 * an invalid-name error. Everything else, including a failed request, shows a try-again message.
 */
package com.syvavex.base.manageaccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeNameActivity extends BaseActivity {
	
	EditText firstName, lastName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name_layout);
		firstName = (EditText)findViewById(R.id.firstNameEdit);
		lastName = (EditText)findViewById(R.id.lastNameEdit);
		// Both extras are read from this bundle, so the launching intent must include extras or
		// getExtras() returns null.
		Bundle extras = getIntent().getExtras();
		firstName.setText(extras.getString("EXTRA_FIRSTNAME"));
		lastName.setText(extras.getString("EXTRA_LASTNAME"));
	}
	
	public void sumbitButtonClick(View v){
		new AsyncTask<Void,Void, Map<String, String>>(){
			ProgressDialog dialog;
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				// The field text is read when the task runs, not at click time, unlike the login
				// screen, which captures its text before starting.
				map.put("firstname", firstName.getText().toString());
				map.put("lastname", lastName.getText().toString());
				try {
					return ApiWrapper.requestAction("change_name", map);
				} catch (Exception e) {
					return null;
				}
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(ChangeNameActivity.this, "Updating", "Please wait");
			};
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();
                int errorCode;
               
				// A null response or a missing code becomes 99 and lands in the default branch.
				// For example, {"code":"10"} shows the invalid-name message.
				if (result == null || result.get("code") == null) {
					errorCode = 99;
				} else {
					errorCode = Integer.parseInt(result.get("code"));
				}
				switch (errorCode) {

				case 0: 
					Intent intent = new Intent(ChangeNameActivity.this, ManageAccountActivity.class);
					intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 10:
					MessageBox.show(ChangeNameActivity.this, R.string.error,R.string.change_name_error_invalid);
					break;
				default:
					MessageBox.show(ChangeNameActivity.this, R.string.error,R.string.try_again);
				}
			}
		}.execute();
	}

}
