/*
 * Extends an arcade tournament with a jackpot finish time and two pot amounts read from JSON. The
 * finish time is parsed from server text in New York time and shown in the device time zone, using
 * two static formatters shared by every instance.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JackpotTournament extends ArcadeTournament {
	private static final long serialVersionUID = 1L;

    /** New York time zone (with DST) in which server sends dates. */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd',' yyyy h:mma", Locale.US);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

	private static SimpleDateFormat outputFormat;
	
	static {
		// Reads the locale code from app resources when the class loads, so the application
		// instance must already exist.
		String locale = BaseApplication.getInstance().getString(R.string.locale);
        outputFormat = new SimpleDateFormat("MMM dd'\n'h:mma", new Locale(locale));
        outputFormat.setTimeZone(TimeZone.getDefault());
	}

	private Date finishDate;
	private Money currentPot;
	private Money fixPot;        
	
	protected JackpotTournament(ArcadeTournament.Type type,
			JSONObject tournamentJson) throws JSONException {
		super(type, tournamentJson);

        // Day and hour arrive under separate keys and are joined with one space to fit the
        // day-then-time parse pattern.
        String finishDateString = tournamentJson.getString("FinishDay") + " " + tournamentJson.getString("StartHour");
        try {
            finishDate = dateFormat.parse(finishDateString);
        } catch (ParseException e) {
            // Rethrowing as JSONException lets callers treat a bad date like any other malformed
            // field.
            throw new JSONException("Cannot parse finish date: " + finishDateString);
        }

        currentPot = new Money(tournamentJson.getString("CurrentPot"));
        fixPot = new Money(tournamentJson.getString("FixPot"));        
	}

	
	public Date getFinishDate() {
		return finishDate;
	}
	
	/**
	 * Gives month and day, a line break, then hour and minutes, in the device time zone.
	 */
	public String getFinishDateAsString() {
		return outputFormat.format(finishDate);
	}
	
	public Money getCurrentPot() {
		return currentPot;
	}
	
	public Money getFixPot() {
		return fixPot;
	}


	@Override
	public String toString() {
		return "JackpotTournament [" + super.toString() + ", finishDate="
				+ finishDate + ", currentPot=" + currentPot + ", fixPot="
				+ fixPot + "]";
	}
}
