/*
 * Changes the account password by sending the new password, and the old one unless the intent says
 * the account has none, to the server. submitButtonClick validates only the new and confirm
 * fields. It captures the text in onPreExecute, then posts user, session and password fields to
 * change_password. On code 0 it returns RESULT_OK with a refresh flag; any other code shows the
 * server's descr text. sumbitButtonClickOld is a second path that validates all three fields,
 * calls ApiWrapper.changePassword for a boolean, and confirms success in a dialog before
 * finishing.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends BaseActivity {

	EditText oldPassword;
	EditText newPassword;
	EditText confirmNewPassword;
	FrameLayout oldPasswordFrame;
	/**
	 * Holds "1" when the account has no password, which hides the old-password field and leaves it
	 * out of the request; any other value keeps both.
	 */
	String noPassword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		oldPasswordFrame = (FrameLayout) findViewById(R.id.oldPasswordFrame);
		oldPassword = (EditText)findViewById(R.id.oldPasswordEdit);
		newPassword = (EditText)findViewById(R.id.newPasswordEdit);
		confirmNewPassword = (EditText)findViewById(R.id.confirmNewPasswordEdit);
		Bundle extras = getIntent().getExtras();
		// Defaults to "0" when the noPass extra is absent, so the old-password field stays
		// visible.
		noPassword = extras.getString("noPass", "0");
		if(noPassword.equals("1")){
			oldPasswordFrame.setVisibility(View.GONE);
		}
	}
	
	public void submitButtonClick(View v){
		// Only new and confirm are checked here, so an empty old password still reaches the
		// server.
		if(!checkWithOutOldPassword()) return;

		new AsyncTask<Void,Void,Map<String, String>>(){
			ProgressDialog progressDialog = new ProgressDialog(ChangePasswordActivity.this);
			String oldPass;
			String newPass;
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				// Both values come from the current User, so it must already hold a logged-in user
				// when the task runs.
				map.put("usr", User.getCurrentUser().getUser());
				map.put("sid", User.getCurrentUser().getSession());
				// The old password is sent only when the flag is exactly "0"; "1" omits it even
				// though oldPass is still captured.
				if(noPassword.equals("0")){
					map.put("oldPassword", oldPass);
				}
				map.put("newPassword", newPass);
				// The same value fills both new-password keys; the confirm field was only compared
				// locally.
				map.put("newPassword2", newPass);
				try {
					return ApiWrapper.requestAction("change_password", map);
				} catch (Exception e) {
					return null;
				}
				
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				progressDialog.setTitle(getString(R.string.loading));
				progressDialog.setMessage(getString(R.string.wait));
				progressDialog.show();
				
				// Captured on the UI thread before doInBackground runs, so the request uses the
				// text as it was at submit time.
				oldPass = oldPassword.getText().toString();
				newPass = newPassword.getText().toString();
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				if(result!=null){
					int code = Integer.parseInt(result.get("code"));
					if(code==0){
						Intent intent = new Intent(ChangePasswordActivity.this, ManageAccountActivity.class);
						intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// The error text comes from the server's descr entry, not from a local
						// string resource.
						MessageBox.show(ChangePasswordActivity.this, R.string.error, result.get("descr"));
					}
				} else {
					MessageBox.show(ChangePasswordActivity.this, R.string.error, R.string.try_again);
				}
			}
			
		}.execute();
	}
	
	public void sumbitButtonClickOld(View v){
		if(!checkWithOldPassword()) return;
		new AsyncTask<Void,Void,Boolean>(){
			ProgressDialog dialog;
			protected Boolean doInBackground(Void... params) {

				try {
					return ApiWrapper.changePassword(oldPassword.getText().toString(), 
									   newPassword.getText().toString(), 
									   confirmNewPassword.getText().toString());
				} catch (Exception e) {
					// An exception counts as failure and shows the same message as a rejected
					// change.
					return false;
				}
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(ChangePasswordActivity.this, null, getString(R.string.wait));
			};
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
				// On success the screen stays open until the user taps the confirmation button,
				// which then sets the result and finishes.
				if (result) {
					builder.setMessage(R.string.change_password4)
					.setPositiveButton(R.string.success, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ChangePasswordActivity.this, ManageAccountActivity.class);
							intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					}).create().show();
				} else {
					MessageBox.show(ChangePasswordActivity.this, R.string.error, R.string.change_password5);
				}
			}
		}.execute();
	}
	
	private boolean checkWithOldPassword(){
		// Emptiness is checked before equality, so an empty field always shows error1 even if the
		// two new fields differ.
		if(oldPassword.getText().length() == 0 ||
		 newPassword.getText().length() == 0 ||	
		 confirmNewPassword.getText().length() == 0){
			MessageBox.show(this, R.string.error, R.string.change_password_error1);
			return false;
		} else if(!newPassword.getText().toString().equals(confirmNewPassword.getText().toString())){
			MessageBox.show(this, R.string.error, R.string.change_password_error2);
			return false;
		}
		return true;
	}
	
	private boolean checkWithOutOldPassword(){
		// Same order as checkWithOldPassword, but the old-password field is ignored.
		if(newPassword.getText().length() == 0 ||	
		 confirmNewPassword.getText().length() == 0){
			MessageBox.show(this, R.string.error, R.string.change_password_error1);
			return false;
		} else if(!newPassword.getText().toString().equals(confirmNewPassword.getText().toString())){
			MessageBox.show(this, R.string.error, R.string.change_password_error2);
			return false;
		}
		return true;
	}

}
