/*
 * Completes a signup by sending the emailed confirmation code and a password to the server, then
 * logging in. onCreate fills a read-only username field from the intent. submitButtonClick checks
 * that both inputs are non-empty and runs an AsyncTask whose background step calls the
 * confirm_email action, while onPreExecute and onPostExecute show and dismiss a progress dialog on
 * the UI thread. The server's numeric result code selects either a success dialog that starts the
 * login or an error message.
 */
package com.syvavex.base.authorization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirms a signup with the emailed code and a password. On success it logs in again with the
 * username taken from the intent and the password typed here.
 */
public class ConfirmSignupActivity extends BaseActivity {
    /**
     * username comes from the intent and is reused for the login after a successful confirmation.
     */
    private String username, password;
    private EditText codeEdit, passEdit, userNameEdit;
    private TextView passTextView;

    public static final String INTENT_PARAM_USERNAME = "username";

    public static final String INTENT_PARAM_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_signup_layout);
        this.codeEdit = (EditText) findViewById(R.id.codeEdit);
        this.passEdit = (EditText) findViewById(R.id.passEdit);
        this.userNameEdit = (EditText) findViewById(R.id.usernameEdit);
        passTextView = (TextView) findViewById(R.id.passTV);
        // An intent extra noPass equal to "1" swaps the password label text; when absent it
        // defaults to "0" and the label stays as laid out.
        if (getIntent().getExtras().getString("noPass","0").equals("1")) {
            passTextView.setText(R.string.change_password2);
        }

        this.username = getIntent().getStringExtra(INTENT_PARAM_USERNAME);
        this.password = getIntent().getStringExtra(INTENT_PARAM_PASSWORD);

        // The username is shown but disabled, since the later login uses the one passed in the
        // intent, not anything typed here.
        this.userNameEdit.setText(this.username);
        this.userNameEdit.setEnabled(false);
    }

    public void cancelButtonClick(View view) {
        finish();
    }

    public void submitButtonClick(View view) {
        // Both the code and the password must be non-empty before any request is sent; otherwise
        // an error box is shown and the method returns.
        if (this.codeEdit.getText().toString().length() == 0 || this.passEdit.getText().toString().length() == 0) {
            MessageBox.show(this, R.string.error, R.string.vip_signup_validation);
            return;
        }

        AsyncTask<Void, Void, Map<String, String>> registerTask = new AsyncTask<Void, Void, Map<String, String>>() {

            private ProgressDialog dialog;
            private String message;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the request and dismissed first thing in
                // onPostExecute.
                this.dialog = ProgressDialog.show(ConfirmSignupActivity.this, getString(R.string.wait), null);
            }

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> requestParams = new HashMap<String, String>();
                // The password typed here, which the later login uses too.
                requestParams.put("password", ConfirmSignupActivity.this.passEdit.getText().toString());
                // The confirmation code is sent under the key num.
                requestParams.put("num", ConfirmSignupActivity.this.codeEdit.getText().toString());

                Map<String, String> result = null;
                // Any exception from the call leaves result null, which onPostExecute turns into
                // code 99 and the generic retry message.
                try {
                    result = ApiWrapper.requestAction("confirm_email", requestParams);
                } catch (Exception e) {
                    this.message = e.getMessage();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
                this.dialog.dismiss();

                // A missing result or a missing code field falls back to 99, which reaches the
                // default branch.
                int code = 99;
                if (result == null || result.get("code") == null) {
                    code = 99;
                } else {
                    code = Integer.parseInt(result.get("code"));
                }

                // 0 is success, 18 a wrong code, 19 and 20 an authorization error; every other
                // value asks the user to try again.
                switch (code) {
                case 0:
                        String msg = getString(R.string.confirm_signup_complete);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmSignupActivity.this);
                    // The dialog is not cancelable, so it only closes through OK, which starts the
                    // login.
                    builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The current user is cleared before LoginTask runs, so no earlier
                            // user remains set while the new login is in progress.
                            User.setCurrentUser(null);
                            // The password is read from the field at click time, so the login uses
                            // the one typed on this screen rather than the intent extra.
                            LoginTask loginTask = new LoginTask(ConfirmSignupActivity.this, ConfirmSignupActivity.this.username, ConfirmSignupActivity.this.passEdit.getText().toString(), null);
                            loginTask.setShowsProgressDialog();
                            loginTask.execute();
                        }
                    }).setMessage(msg).setTitle(R.string.success).create().show();
                    break;
                case 18:
                    MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_code);
                    break;
                case 19:
                case 20:
                    MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.confirm_email_error_wrong_auth);
                    break;
                default:
                    MessageBox.show(ConfirmSignupActivity.this, R.string.error, R.string.try_again);
                    break;
                }
            }

        };
        registerTask.execute();
    }
}
