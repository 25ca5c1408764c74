/*
 * Lets the user replace the account e-mail. onCreate fills the field from the EXTRA_EMAIL extra,
 * and sumbitButtonClick sends its text as "new_email" through the "change_email" action on a
 * background task, with a wait dialog shown meanwhile. A reply code of 0 returns RESULT_OK with a
 * refresh flag and closes the screen, 16 shows the wrong-email message, and any other code shows
 * the retry message.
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

public class ChangeEmailActivity extends BaseActivity {
	EditText emailEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_email_layout);
		emailEdit = (EditText)findViewById(R.id.emailEdit);
		Bundle parameters = getIntent().getExtras();
		emailEdit.setText(parameters.getString("EXTRA_EMAIL"));
	}
	public void sumbitButtonClick(View button){
		new AsyncTask<Void, Void, Map<String, String>>(){
			ProgressDialog dialog;
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("new_email", emailEdit.getText().toString());
				
				try {
					// Any failure in the request yields null, which is handled below like a reply
					// without a code.
					return ApiWrapper.requestAction("change_email", parameters);
				} catch (Exception e) {
					return null;
				}
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(ChangeEmailActivity.this, null, getString(R.string.wait));
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// No case matches 99, so a null reply or a reply without "code" ends in the retry
				// message.
				int resultCode = 99;
				if(result!=null && result.get("code")!= null )resultCode = Integer.parseInt(result.get("code"));
				switch (resultCode) {
				case 0:
					Intent res = new Intent(ChangeEmailActivity.this, ManageAccountActivity.class);
					res.putExtra("EXTRA_ACTIVITY_REFRESH", true);
					setResult(RESULT_OK, res);
					finish();
					break;
				case 16:
					MessageBox.show(ChangeEmailActivity.this, R.string.error, R.string.change_email_error_wrong_email);
					break;
				default:
					MessageBox.show(ChangeEmailActivity.this, R.string.error, R.string.try_again);
					break;
				}
			}
		}.execute();
	}
}
