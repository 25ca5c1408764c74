/*
 * Lists the tournaments that fall in a chosen date range, fetched from a server. Two text fields
 * hold the start and end dates as text in one shared format. Tapping a field opens a dialog with a
 * date picker, and OK writes the picked date back into that field. When a user is signed in,
 * onCreate loads the last three days up to today at once; onSubmit parses the fields again and
 * reloads. RefreshListTask sends the range as separate day, month and year values, repeats the
 * request after renewing an expired session, and on the UI thread fills the container with one
 * cell per tournament, a "not found" row, or an error box.
 */
package com.syvavex.base.info;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SharedHTTPClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TournamentsListActivity extends BaseActivity {

	private LinearLayout cellsContainer;

	/**
	 * Shared by the dialogs, the text fields and onSubmit: text written by format must parse back
	 * with the same pattern, locale and time zone, or onSubmit returns without loading. It is
	 * built once per process from the app's locale string resource.
	 */
	private static SimpleDateFormat dateFormat;
	static {
		String locale = BaseApplication.getInstance().getString(R.string.locale);
		dateFormat = new SimpleDateFormat("MMM dd yyyy", new Locale(locale));
		dateFormat.setTimeZone(TimeZone.getDefault());
	}
	private DatePicker startDatePicker;
	private DatePicker endDatePicker;
	private EditText startEdit;

	private EditText endEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tournaments_list_activity);
		cellsContainer = (LinearLayout) findViewById(R.id.cellsContainer);

		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);

		// The pickers are built in code and kept for the activity's life, so each dialog reopens
		// on the last picked date; firstUpdate gives them their starting dates.
		startDatePicker = new DatePicker(this);
		endDatePicker = new DatePicker(this);
		final Dialog startDialog = new AlertDialog.Builder(this)
				.setCancelable(true).setView(startDatePicker)
				.setTitle(R.string.from)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The deprecated Date constructor takes years counted from 1900 and a
						// zero-based month, as DatePicker.getMonth returns, so only the year needs
						// shifting: a picker year Y becomes Y - 1900.
						String result = dateFormat.format(new Date(
								startDatePicker.getYear() - 1900, startDatePicker
										.getMonth(), startDatePicker
										.getDayOfMonth()).getTime());
						startEdit.setText(result);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		final Dialog endDialog = new AlertDialog.Builder(this).setCancelable(
				true).setView(endDatePicker).setTitle(R.string.To)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same conversion as the start dialog, written into the end field.
						String result = dateFormat.format(new Date(endDatePicker
								.getYear() - 1900, endDatePicker.getMonth(),
								endDatePicker.getDayOfMonth()).getTime());
						endEdit.setText(result);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// The fields only open dialogs; their text is read back in onSubmit.
		startEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDialog.show();
			}
		});
		endEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endDialog.show();
			}
		});

		firstUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * If either field fails to parse under dateFormat, it returns with no request and no message.
	 */
	public void onSubmit(View v) {
		// Both calendars use the default time zone, as dateFormat does, so the parsed day, month
		// and year come out as shown in the fields.
		Calendar dateStart = new GregorianCalendar();
		Calendar dateEnd = new GregorianCalendar();
		try {
			dateStart.setTime(dateFormat.parse(startEdit.getText().toString()));
			dateEnd.setTime(dateFormat.parse(endEdit.getText().toString()));
		} catch (ParseException e) {
			return;
		}
		refresh(dateStart, dateEnd);
	}

	private void firstUpdate() {
		// With no current user, nothing loads and both fields stay as the layout left them until
		// onSubmit.
		if (User.getCurrentUser() == null)
			return;

		Calendar dateStart;
		Calendar dateEnd;

		dateEnd = new GregorianCalendar();
		dateStart = new GregorianCalendar();
		// Calendar.add rolls the month and year over, so on the 2nd of a month the start falls
		// three days earlier, in the previous month.
		dateStart.add(Calendar.DATE, -3);

		// The null listener means picker changes only reach the fields through the dialogs' OK
		// buttons.
		startDatePicker.init(dateStart.get(Calendar.YEAR),
				dateStart.get(Calendar.MONTH),
				dateStart.get(Calendar.DATE), null);
		endDatePicker.init(dateEnd.get(Calendar.YEAR),
				dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DATE), null);

		startEdit.setText(dateFormat.format(dateStart.getTime()));
		endEdit.setText(dateFormat.format(dateEnd.getTime()));

		refresh(dateStart, dateEnd);
	}

	public void refresh(Calendar dateStart, Calendar dateEnd) {
		// Each call starts a new task with its own progress dialog; the calendars arrive as
		// params[0] and params[1].
		new RefreshListTask().execute(dateStart, dateEnd);
	}

	/**
	 * A null result stands for any failure and brings up the error box; an empty list means the
	 * request worked but found no tournaments.
	 */
	private class RefreshListTask extends
			AsyncTask<Calendar, Void, ArrayList<ArcadeTournamentInfo>> {
		ProgressDialog progressDialog;
		Calendar dateStart;
		Calendar dateEnd;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TournamentsListActivity.this,
					getString(R.string.loading), getString(R.string.wait));
			super.onPreExecute();
		}

		@Override
		protected ArrayList<ArcadeTournamentInfo> doInBackground(Calendar... params) {
			dateStart = params[0];
			dateEnd = params[1];

			String url = "https://www.arcade-site.example/cgi-bin/arc_trnstat.plx";
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("json", "1"));
			list.add(new BasicNameValuePair("a_usr", ApiWrapper.getUser()));
			list.add(new BasicNameValuePair("a_sid", ApiWrapper.getSession()));
			// Calendar.MONTH is zero-based, so 1 is added to send 1 to 12: MONTH 0 is sent as "1".
			// Day and year are sent unchanged.
			list.add(new BasicNameValuePair("fmm", Integer.toString(dateStart
					.get(Calendar.MONTH) + 1)));
			list.add(new BasicNameValuePair("fdd", Integer.toString(dateStart
					.get(Calendar.DATE))));
			list.add(new BasicNameValuePair("fyyyy", Integer.toString(dateStart
					.get(Calendar.YEAR))));
			list.add(new BasicNameValuePair("tmm", Integer.toString(dateEnd
					.get(Calendar.MONTH) + 1)));
			list.add(new BasicNameValuePair("tdd", Integer.toString(dateEnd
					.get(Calendar.DATE))));
			list.add(new BasicNameValuePair("tyyyy", Integer.toString(dateEnd
					.get(Calendar.YEAR))));

			HttpResponse response = SharedHTTPClient.executeGet(url, list);

			// A missing response or a status outside 200 to 299 ends the load as a failure.
			if (response == null
					|| response.getStatusLine().getStatusCode() < 200
					|| response.getStatusLine().getStatusCode() >= 300)
				return null;

			try {
				String result = InputStreamUtils.toString(response.getEntity()
						.getContent());
				JSONObject finalResult = new JSONObject(result);

				// Code 2 means the session expired
				if (finalResult.has("code")
						&& finalResult.getInt("code") == 2) {
					// On a successful refresh the whole method runs again with the same calendars;
					// the parameter list is rebuilt, so it carries the new session. If refresh
					// fails, the load fails.
					if (ApiWrapper.refreshSession())
						return doInBackground(params);
					else
						return null;
				}

				// getJSONArray throws when the key is missing, and the catch below turns that into
				// a failed load.
				JSONArray jsonTournaments = finalResult
						.getJSONArray("Tourneys");
				ArrayList<ArcadeTournamentInfo> tournaments = new ArrayList<ArcadeTournamentInfo>();
				for (int i = 0; i < jsonTournaments.length(); ++i) {
					tournaments.add(new ArcadeTournamentInfo(jsonTournaments.getJSONObject(i)));
				}
				return tournaments;
			} catch (Exception e) {
				if (Log.LOG_ENABLED)
					e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			// The progress dialog is also closed when the task is cancelled, so it does not stay
			// on screen.
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(ArrayList<ArcadeTournamentInfo> result) {
			super.onPostExecute(result);
			// The dialog is closed before either the error box or the new rows appear.
			progressDialog.dismiss();
			if (result == null) {
				MessageBox.show(TournamentsListActivity.this, R.string.error,
						R.string.try_again);
			} else {
				// Old rows are cleared only on success, so a failed reload keeps the previous list
				// on screen.
				cellsContainer.removeAllViews();
				if (result.size() == 0) {
					addEmptyCell();
				} else {
					for (ArcadeTournamentInfo info : result) {
						addCell(info);
					}
				}
			}
		}
	}

	/**
	 * Each cell comes after a 2dp divider, so the list starts with a divider. A tap opens
	 * TournamentInfoActivity with the tournament's id in the "tournament_id" extra.
	 */
	private void addCell(final ArcadeTournamentInfo info) {
		View view = new View(this);
		view.setBackgroundColor(0xff777777);
		cellsContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				DIPConvertor.dptopx(2));

		// Inflating against the container without attaching gives the row the container's layout
		// params; the cast needs the row layout's root to be an InfoCell.
		InfoCell cell = (InfoCell) LayoutInflater.from(this).inflate(
				R.layout.tournaments_list_row, cellsContainer, false);
		cell.setInfo(info);
		cell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TournamentsListActivity.this,
						TournamentInfoActivity.class);
				intent.putExtra("tournament_id", info.tournamentId);
				startActivity(intent);
			}
		});
		cellsContainer.addView(cell);
	}

	/**
	 * Shows the same divider, then a 48dp-high centred bold row with the not-found text.
	 */
	private void addEmptyCell() {
		View view = new View(this);
		view.setBackgroundColor(0xff777777);
		cellsContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				DIPConvertor.dptopx(2));

		TextView notFoundView = new TextView(this);
		notFoundView.setGravity(Gravity.CENTER);
		notFoundView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		notFoundView.setTypeface(Typeface.DEFAULT_BOLD);
		notFoundView.setText(R.string.not_found);
		cellsContainer
				.addView(notFoundView, ViewGroup.LayoutParams.MATCH_PARENT,
						DIPConvertor.dptopx(48));
	}
}
