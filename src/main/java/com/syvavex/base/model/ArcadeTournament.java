/*
 * Describes one arcade tournament by type, template id and entry fee, built from JSON through
 * fromJson or directly for limited-entry tables. Game state is created on demand by the game
 * factory, and listeners are told when resetGameState replaces it. The two static methods remember
 * the last tournament a user joined. The login, join time and time window go into shared
 * preferences and the object is serialized to a file, and it is restored only for the same login
 * while the window is still open.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;
import com.zenberel.utils.Serializer;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcadeTournament implements Serializable, Comparable<ArcadeTournament> {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by both static methods. It holds a single record, so saving for one user replaces
	 * another user's record.
	 */
	public static SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("last_tournament", Context.MODE_PRIVATE);
	/**
	 * Transient, like gameState, so a restored object starts with neither; getGameState and
	 * addOnStateListener rebuild them on demand.
	 */
	private transient LinkedList<OnStateListener> stateListeners;

	private long tournamentId;
	private transient BaseGameState gameState;
	private int templateId;
	private Money entryFee;
	private Type type;

	public static final ArcadeTournament getCurrentArcadeTournament(String userName) {
		Log.d("Trying to find last played tournament for player " + userName);
		final String lastPlayerName = preferences.getString("user_login", "");
		if (!lastPlayerName.equalsIgnoreCase(userName)) {
			Log.d("No records about last played tournament for player " + userName);
			return null;
		}
		long date = preferences.getLong("join_date", 0);
		long now = new Date().getTime();
		long timeRemaining = preferences.getLong("time_remaining", 0);
		// Example: saved with timeRemaining 60000 at time T, a call at T+30000 restores the file,
		// while one at T+60000 returns null. With nothing saved, time_remaining reads 0 and the
		// test fails.
		if (now - date < timeRemaining) {
			Log.d("Found last played tournament for user " + userName + ", reconnectiong");
			return (ArcadeTournament) Serializer.restoreFromFile("tournament");
		 } else {
			 Log.d("Last played tournament for user " + userName + " has expired, joinDate: " + date + " time remaining: " + timeRemaining);
			 return null;
		 }
	}

	public static final void setCurrentArcadeTournament(String userName, ArcadeTournament tournament, long timeRemaining) {
		Log.d("Saving last played tournament for user: " + userName + " time remaining: " + timeRemaining);
		if (tournament == null) {
			// Clearing removes the login and timing keys but leaves the serialized file as it is.
			preferences.edit().clear().commit();
		} else {
			preferences.edit().putLong("join_date", (new Date().getTime())).putString("user_login", userName).putLong("time_remaining", timeRemaining).commit();
			Serializer.serializeToFile(tournament, "tournament");
		}
	}
	
	
	public static enum Type {
		PROGRESSIVE_TABLE, PROGRESSIVE_BONUS_TABLE, LIMITED_ENTRY_TABLE, LIMITED_ENTRY_BONUS_TABLE, TRAINING;
	}

	public static ArcadeTournament fromJson(Type type, JSONObject json) throws JSONException {
		// The bonus and plain variants of each family share a subclass; TRAINING has no JSON form
		// and throws.
		if (type == Type.PROGRESSIVE_TABLE || type == Type.PROGRESSIVE_BONUS_TABLE) {
			return new JackpotTournament(type, json);
		} else if (type == Type.LIMITED_ENTRY_TABLE || type == Type.LIMITED_ENTRY_BONUS_TABLE) {
			return new InstantTournament(type, json);
		} else {
			throw new RuntimeException("No implemented for type " + type);
		}
	}
	
	protected ArcadeTournament(Type type, JSONObject json) throws JSONException {
		this.type = type;
		// tournamentId is not read from JSON; it stays 0 until setTournamentId is called.
		this.templateId = json.getInt("TMPL_ID");
		this.entryFee = new Money(json.getString("EntryFee"));
	}

	public ArcadeTournament(int templateId, Money entryFee, boolean bonusTable) {
		// This constructor only ever produces the limited-entry types.
		this.type = bonusTable ? Type.LIMITED_ENTRY_BONUS_TABLE : Type.LIMITED_ENTRY_TABLE;
		this.templateId = templateId;
		this.entryFee = entryFee;
	}

	void resetGameState() {
		// Expects a state to exist already. The old state is reset before its replacement is
		// created, and listeners receive both objects.
		BaseGameState oldState = gameState;
		oldState.resetState();
		BaseGameState newState = gameState = AbstractGameFactory.getInstance().createGameState(this);
		if (stateListeners != null) {
			for (OnStateListener listener : stateListeners) {
				listener.onStateReset(oldState, newState);
			}
		}
	}

	public BaseGameState getGameState() {
		if (gameState == null)
			gameState = AbstractGameFactory.getInstance().createGameState(this);
		return gameState;
	}

	public int compareTo(ArcadeTournament other) {
		// Sorts first by Type declaration order, so reordering the enum changes the sort; equal
		// types fall back to entry fee.
		int r = type.compareTo(other.type);
		if (r != 0)
			return r;
		return entryFee.compareTo(other.entryFee);
	}

	public Type getType() {
		return type;
	}

	public int getTemplateId() {
		return templateId;
	}

	public Money getEntryFee() {
		return entryFee;
	}

	public String toString() {
		return "type=" + type + ", templateId=" + templateId + ", entryFee=" + entryFee;
	}

	public long getTournamentId() {
		return tournamentId;
	}

	public void setTournamentId(long tournamentId) {
		this.tournamentId = tournamentId;
	}

	public static interface OnStateListener {
		void onStateReset(BaseGameState oldState, BaseGameState newState);
	}

	public void addOnStateListener(OnStateListener listener) {
		if (stateListeners == null)
			stateListeners = new LinkedList<OnStateListener>();
		stateListeners.add(listener);
	}

	public void removeOnStateListener(OnStateListener listener) {
		if (stateListeners == null)
			stateListeners = new LinkedList<OnStateListener>();
		stateListeners.remove(listener);
	}

}
