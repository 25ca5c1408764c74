/*
 * Lets the user edit their login, prefilled from the launching intent, and submits it to the
 * server on a background task. Submitting captures the field text, shows a progress dialog, sends
 * it as new_login to the change_login action, then turns the response's code into an outcome. Code
 * 0 updates the saved login and the in-memory copies held by User, ApiWrapper and TCPClient, then
 * returns RESULT_OK. Codes 4, 5, 6 and 7 each show their own error. Any other code, including a
 * failed request, asks the user to try again.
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
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.model.TCPClient;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeLoginActivity extends BaseActivity {

	EditText loginEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_layout);
		loginEdit = (EditText)findViewById(R.id.loginEdit);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras() returns null when there are
		// none.
		loginEdit.setText(extras.getString("EXTRA_LOGIN"));
	}
	
	public void sumbitButtonClick(View v){
		// Read on the UI thread at click time and declared final, so the request and the success
		// branch both use the same captured text.
		final String loginText = loginEdit.getText().toString();
		new AsyncTask<Void,Void, Map<String,String>>(){
			ProgressDialog dialog;
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("new_login", loginText);
				try {
					// Any exception becomes null, which onPostExecute treats as code 99.
					return ApiWrapper.requestAction("change_login", map);
				} catch (Exception e) {
					return null;
				}
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(ChangeLoginActivity.this, null, getString(R.string.wait));
			};
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();
                int errorCode;
               
				// A null response or a missing code becomes 99, which matches no case and falls to
				// default. For example, {"code":"7"} parses to 7 and shows the already-in-use
				// message.
				if (result == null || result.get("code") == null) {
					errorCode = 99;
				} else {
					errorCode = Integer.parseInt(result.get("code"));
				}
				switch (errorCode) {

				case 0: 
					// Keeps the saved login, the cached user, ApiWrapper's and the game client's user
					// name in step with the accepted login.
					LoginActivity.saveLogin(loginText, ChangeLoginActivity.this);
					User.getCurrentUser().setUserName(loginText);
					ApiWrapper.setUser(loginText);
					TCPClient.getSharedClient().setUser(loginText);
					Intent intent = new Intent(ChangeLoginActivity.this, ManageAccountActivity.class);
					// The RESULT_OK intent carries EXTRA_ACTIVITY_REFRESH = true to whichever
					// activity started this one for a result.
					intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case 7:
					MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_is_already_in_use);
					break;
				case 4:
					MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_once_per_7);
					break;
				case 5:
					MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_restrictions);
					break;

				case 6:
					MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.change_login_error_not_available);
					break;
				default:
					MessageBox.show(ChangeLoginActivity.this, R.string.error,R.string.try_again);
					break;
					
				
				}
			}
		}.execute();
	}
}
