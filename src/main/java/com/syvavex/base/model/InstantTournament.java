/*
 * Builds an arcade tournament from its JSON object, adding a maximum rival count and a single
 * prize amount to whatever the superclass reads from the same object.
 */
package com.syvavex.base.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantTournament extends ArcadeTournament {
	private static final long serialVersionUID = 1L;
	private int maxRivals;
	private Money prize;

	protected InstantTournament(ArcadeTournament.Type type,
			JSONObject tournamentJson) throws JSONException {
		super(type, tournamentJson);

		// Both keys are required, and a missing key or a prize string that Money cannot parse ends
		// construction with an exception.
		maxRivals = tournamentJson.getInt("NRivalsMax");
		prize = new Money(tournamentJson.getString("Prizes"));
	}
	
	public int getMaxRivals() {
		return maxRivals;
	}
	
	public Money getPrize() {
		return prize;
	}
	
	@Override
	public String toString() {
		return "InstantTournament [" + super.toString() + ", maxRivals="
				+ maxRivals + ", prize=" + prize + "]";
	}

}
