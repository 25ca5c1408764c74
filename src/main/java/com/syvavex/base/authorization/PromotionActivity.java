package com.syvavex.base.authorization;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Shows the promotion that the login reply's "bonus" announces, valid until the "end_date" extra.
 */
public class PromotionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_activity);
		TextView endDateView = (TextView) findViewById(R.id.endDateView);
		endDateView.setText(getString(R.string.promotion_valid_until, getIntent().getStringExtra("end_date")));
	}

	public void onCloseClicked(View view) {
		finish();
	}
}
