/*
 * Lets the user pick a secret question and edit its answer, then sends both to the server's
 * change_question action on a background task. Questions live in two parallel arrays on
 * ManageAccountActivity: secretQuestionsList holds the display text and secretQuestionIndexes
 * holds the server ids. onCreate maps the incoming id to a position and shows that text on the
 * button. The button opens a single-choice dialog. Submitting maps the button text back to an id
 * and sends it with the answer; code 0 returns RESULT_OK, and other codes show the server's descr.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

public class ChangeQuestionActivity extends BaseActivity {
	
	Button questionButton;
	EditText answerEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_question_layout);
		questionButton = (Button)findViewById(R.id.questionButton);
		answerEdit = (EditText)findViewById(R.id.answerEdit);
		Bundle extras = getIntent().getExtras();
		
		int questionId = extras.getInt("EXTRA_QUESTION");
		// Stays 0 when no id matches, so the first question is shown. For example, with indexes
		// {3, 5, 8} and id 5, the position is 1.
		int questionIndex = 0;
		for (int i = 0; i <  ManageAccountActivity.secretQuestionIndexes.length; i++) {	
			if (ManageAccountActivity.secretQuestionIndexes[i] == questionId) {
				questionIndex = i;
				break;
			}
		}
		
		answerEdit.setText(extras.getString("EXTRA_ANSWER"));
		// Position i in secretQuestionsList must describe id i in secretQuestionIndexes, or the
		// text shown will not match the stored id.
		questionButton.setText(ManageAccountActivity.secretQuestionsList[questionIndex]);
		initPickers(questionIndex);
	}
	
	private void initPickers(int questionIndex){
		// The dialog is built once, with the starting position preselected, and reused on every
		// button press.
		final AlertDialog questionDialog = new AlertDialog.Builder(this).setSingleChoiceItems(ManageAccountActivity.secretQuestionsList, questionIndex,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen question is recorded only as the button's text; submitting
						// recovers the id from that text.
						questionButton.setText(ManageAccountActivity.secretQuestionsList[which]);
						dialog.dismiss();
					}
		}).create();
		
		questionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				questionDialog.show();
			}
		});
	}
	
	public void sumbitButtonClick(View v){
		
		new AsyncTask<Void,Void, Map<String,String>>(){
			ProgressDialog dialog;

			protected Map<String, String> doInBackground(Void... params) {
				Integer questionId = null;
				Map<String, String> map = new HashMap<String, String>();

				// Reverse lookup by exact text match, with the first match winning, so two
				// questions with identical text would map to the first one's id.
				for (int i = 0; i < ManageAccountActivity.secretQuestionsList.length; i++) {
					if (ManageAccountActivity.secretQuestionsList[i]
							.equals(questionButton.getText().toString())) {
						questionId = ManageAccountActivity.secretQuestionIndexes[i];
						break;
					}
				}
				map.put("question_id", questionId.toString());
				map.put("answer", answerEdit.getText().toString());
				try {
					return ApiWrapper.requestAction("change_question", map);
				} catch (Exception e) {
					return null;
				}
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = ProgressDialog.show(ChangeQuestionActivity.this, null, getString(R.string.wait));
			};
			
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				dialog.dismiss();

				if(result != null){
					// Any nonzero code shows the server's descr entry as the error message.
					int code = Integer.parseInt(result.get("code"));
					if(code == 0){
						Intent intent = new Intent(ChangeQuestionActivity.this, ManageAccountActivity.class);
						intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						MessageBox.show(ChangeQuestionActivity.this, R.string.error, result.get("descr"));
					}
				} else {
					MessageBox.show(ChangeQuestionActivity.this, R.string.error, R.string.try_again);
				}
			}
		}.execute();
	}
}
