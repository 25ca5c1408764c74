/*
 * Shows one row of a tournament results table: the rank, player name and score of a
 * TournamentInfoActivity.Match. The child views are found in onFinishInflate, so setMatch works
 * only after inflation.
 */
package com.syvavex.base.info;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvavex.base.R;

public class ResultsTableCell extends TableRow {

	private TextView rankView, playerNameView, scoreView;
	
	public ResultsTableCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		rankView = (TextView) findViewById(R.id.rankView);
		playerNameView = (TextView) findViewById(R.id.playerNameView);
		scoreView = (TextView) findViewById(R.id.scoreView);
	}

	public void setMatch(TournamentInfoActivity.Match match) {
		// A null match fills the row with "***" placeholders and the you-will-be-matched message
		// instead of match data.
		if (match == null) {
			rankView.setText("***");
			playerNameView.setText(getContext().getString(R.string.arcade_results_you_will_be_matched));
			scoreView.setText("***");
		} else {
			rankView.setText(match.rank);
			playerNameView.setText(match.player);
			scoreView.setText(match.score);
		}
	}
}
