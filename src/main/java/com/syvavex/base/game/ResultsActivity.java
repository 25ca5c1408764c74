package com.syvavex.base.game;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Shows the "title" and "message" extras of a free-game result until OK closes it.
 */
public class ResultsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results_activity);
		((TextView) findViewById(R.id.titleView)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.messageView)).setText(getIntent().getStringExtra("message"));
	}

	public void onOkClicked(View view) {
		finish();
	}
}
