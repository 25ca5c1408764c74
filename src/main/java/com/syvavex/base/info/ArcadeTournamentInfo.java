/*
 * Builds a fixed record of one arcade tournament from a server JSON object and turns its start
 * date and time into display text. The text is parsed with a shared format set to New York time.
 * It is re-formatted, without the year, in the device's default zone, using a locale taken from
 * the app's locale string resource.
 */
package com.syvavex.base.info;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.ParseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class ArcadeTournamentInfo {
	final String tournamentId, prize, playersCount, gameName, tournamentType, entryFee, startTime;
	final int place;
	
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd','yyyy h:mma", Locale.US);
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
	}
	
	private static SimpleDateFormat outputFormat;
	static {
		// BaseApplication.getInstance() must already return the application when this class is
		// first loaded, or this static setup fails.
		String lang = BaseApplication.getInstance().getString(R.string.locale);
		outputFormat = new SimpleDateFormat("MMM dd h:mma", new Locale(lang));
		outputFormat.setTimeZone(TimeZone.getDefault());
	}
	
	ArcadeTournamentInfo(JSONObject jsonObj) throws JSONException {
		tournamentId = jsonObj.getString("TourneyID");
		prize = jsonObj.isNull("Prize") ? null : jsonObj.getString("Prize");
		// A missing or non-integer Place leaves 0, which InfoCell shows as an unknown place.
		int place = 0;
		try {
			place = jsonObj.getInt("Place");
		} catch (Exception e) {
		}
		this.place = place;
		playersCount = ParseUtils.objToStr(jsonObj.get("NRivals"));
		gameName = jsonObj.getString("GameName");
		tournamentType = jsonObj.getString("Type");
		entryFee = jsonObj.getString("EntryFee");
		
		// The joined text must match dateFormat: month abbreviation, day, comma, year, hour with
		// minutes and an AM/PM marker.
		String startTimeString = jsonObj.getString("StartDate") + " " + jsonObj.getString("StartTime");
		
		
		try {
			startTimeString = outputFormat.format(dateFormat.parse(startTimeString));
		} catch (ParseException pe) {
			startTimeString = startTimeString + " EST";
		}
		this.startTime = startTimeString;
	}
}
