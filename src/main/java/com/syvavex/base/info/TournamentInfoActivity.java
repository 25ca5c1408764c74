/*
 * Loads one tournament in the background behind a progress dialog, then adds an info row and one
 * results-table row per entry. A failed request, a non-zero code or a field that does not parse
 * all show the same try-again message. Rows added before a parse error stay on screen.
 */
package com.syvavex.base.info;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one arcade tournament (the "tournament_id" extra) and its results table. The data comes
 * from action arc_trninfo: "tournament" is one row in the arc_trnstat format, "results" an array
 * of {Rank, Player, Score}, where null is a player still to be matched.
 */
public class TournamentInfoActivity extends BaseActivity {

	/**
	 * One results row. Its three fields keep the server's text as is, with no number parsing.
	 */
	public static class Match {
		String rank, player, score;
	}

	private ViewGroup infoContainer;
	private TableLayout resultsTable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tournament_info_activity);
		infoContainer = (ViewGroup) findViewById(R.id.infoContainer);
		resultsTable = (TableLayout) findViewById(R.id.resultsTable);

		new LoadTask().execute(getIntent().getStringExtra("tournament_id"));
	}

	private class LoadTask extends AsyncTask<String, Void, Map<String, String>> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(TournamentInfoActivity.this,
					getString(R.string.loading), getString(R.string.wait));
		}

		@Override
		protected Map<String, String> doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			// The tournament_id extra is sent, unchanged, as the tid parameter.
			map.put("tid", params[0]);
			try {
				return ApiWrapper.requestAction("arc_trninfo", map);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			// Dismissed before any check, so the dialog also closes when the request fails.
			progressDialog.dismiss();
			// Only code "0" counts as success; a null map means the request threw.
			if (result == null || !"0".equals(result.get("code"))) {
				MessageBox.show(TournamentInfoActivity.this, R.string.error, R.string.try_again);
				return;
			}
			try {
				ArcadeTournamentInfo info = new ArcadeTournamentInfo(new JSONObject(result.get("tournament")));
				InfoCell cell = (InfoCell) LayoutInflater.from(TournamentInfoActivity.this).inflate(
						R.layout.tournaments_list_row, infoContainer, false);
				cell.setInfo(info);
				infoContainer.addView(cell);

				JSONArray results = new JSONArray(result.get("results"));
				for (int i = 0; i < results.length(); i++) {
					Match match = null;
					// A null entry leaves match null, and the row is still added, so the table
					// keeps one row per entry.
					if (!results.isNull(i)) {
						JSONObject matchJson = results.getJSONObject(i);
						match = new Match();
						match.rank = matchJson.getString("Rank");
						match.player = matchJson.getString("Player");
						match.score = matchJson.getString("Score");
					}
					// Inflated with attach set to false, so the row can be cast and filled before
					// addView places it.
					ResultsTableCell row = (ResultsTableCell) LayoutInflater.from(TournamentInfoActivity.this).inflate(
							R.layout.tournament_info_row, resultsTable, false);
					row.setMatch(match);
					resultsTable.addView(row);
				}
			} catch (Exception e) {
				// A reply that does not parse
				if (Log.LOG_ENABLED)
					e.printStackTrace();
				// Rows inflated before the failing entry remain in the table.
				MessageBox.show(TournamentInfoActivity.this, R.string.error, R.string.try_again);
			}
		}
	}
}
