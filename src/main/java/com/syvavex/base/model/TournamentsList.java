/*
 * Keeps the app-wide cached list of arcade tournaments and refreshes it from the server, running
 * at most one refresh at a time. update continues on the main thread, fetches the raw response on
 * a background thread, then parses it and swaps the list back on the main thread. Each registered
 * listener is told when a refresh starts, completes or fails. needsUpdate tells callers whether
 * five minutes have passed since the last successful parse.
 */
package com.syvavex.base.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.Game;
import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum TournamentsList {
	INSTANCE;
	
    /**
     * Five minutes in milliseconds.
     */
    private static final long UPDATE_INTERVAL = 300000;
    private static final Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    
	/**
	 * setTournaments replaces this list whole and never changes it in place, so views already
	 * handed out keep showing the older list.
	 */
	private List<ArcadeTournament> tournaments = new ArrayList<ArcadeTournament>(); 
	/**
	 * Stays zero until the first successful parse, which makes needsUpdate true on the first
	 * check.
	 */
	private long lastUpdate;
	private boolean updateInProgress;
	private List<OnTournamentsListListener> listeners = new ArrayList<OnTournamentsListListener>();
	
	public static TournamentsList getInstance() {
		return INSTANCE;
	}
	
	private static List<ArcadeTournament> parseTournaments(
            ArcadeTournament.Type type, JSONArray tournamentArray)
			throws JSONException {
		List<ArcadeTournament> tournaments = new ArrayList<ArcadeTournament>();
		for (int i = 0; i < tournamentArray.length(); i++) {
			tournaments.add(ArcadeTournament.fromJson(type,
					tournamentArray.getJSONObject(i)));
		}
		return tournaments;
	}

	public void setTournaments(Map<String, String> tournamentsMap)
			throws JSONException {
		List<ArcadeTournament> newTournaments = new ArrayList<ArcadeTournament>();
		
		// Two response shapes are accepted: one JSON object under tourneys holding four arrays, or
		// four separate keys each holding a JSON array string. Either way, types are appended in
		// the same order: progressive bonus, progressive, limited entry bonus, limited entry.
		if (tournamentsMap.containsKey("tourneys")) {
		    JSONObject json = new JSONObject(tournamentsMap.get("tourneys"));

		    newTournaments
					.addAll(parseTournaments(ArcadeTournament.Type.PROGRESSIVE_BONUS_TABLE,
							json.getJSONArray("progressive_bonus")));
			newTournaments.addAll(parseTournaments(
					ArcadeTournament.Type.PROGRESSIVE_TABLE, json.getJSONArray("progressive")));
			newTournaments
					.addAll(parseTournaments(ArcadeTournament.Type.LIMITED_ENTRY_BONUS_TABLE,
							json.getJSONArray("limited_entry_bonus")));
			newTournaments.addAll(parseTournaments(
					ArcadeTournament.Type.LIMITED_ENTRY_TABLE, json.getJSONArray("limited_entry")));
		} else {
			newTournaments
					.addAll(parseTournaments(ArcadeTournament.Type.PROGRESSIVE_BONUS_TABLE,
							new JSONArray(
									tournamentsMap.get("PROGRESSIVE_BONUS_TABLE"))));
			newTournaments.addAll(parseTournaments(
					ArcadeTournament.Type.PROGRESSIVE_TABLE,
					new JSONArray(tournamentsMap.get("PROGRESSIVE_TABLE"))));
			newTournaments.addAll(parseTournaments(
					ArcadeTournament.Type.LIMITED_ENTRY_BONUS_TABLE,
					new JSONArray(tournamentsMap.get("LIMITED_ENTRY_BONUS_TABLE"))));
			newTournaments.addAll(parseTournaments(
					ArcadeTournament.Type.LIMITED_ENTRY_TABLE,
					new JSONArray(tournamentsMap.get("LIMITED_ENTRY_TABLE"))));
		}

		// Reached only if every array parsed, so a failure leaves both the old list and the old
		// timestamp in place.
		lastUpdate = System.currentTimeMillis();
		tournaments = newTournaments;
	}
	
	public boolean needsUpdate() {
		// Example: with lastUpdate at 0 this is true on the first call, right after a refresh it
		// stays false for 300000 ms, and while a refresh runs it is false regardless.
		return !updateInProgress && System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL;
	}
	
	public boolean isUpdateInProgress() {
		return updateInProgress;
	}
	
	public List<ArcadeTournament> getTournaments() {
		return Collections.unmodifiableList(tournaments);
	}
	
	public void update() {
	    // Reposts itself to the main looper so the flag check, the AsyncTask creation and the
	    // listener calls all happen on one thread.
	    if (Looper.getMainLooper() != Looper.myLooper()) {
	        mainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
	        return;
	    }
	    
		// A second call during a refresh is dropped without notifying listeners.
		if (updateInProgress) {
			return;
		}
		
		updateInProgress = true;
		new AsyncTask<Void, Void, Map<String,String>>() {
			@Override
			protected void onPreExecute() {
			    for (OnTournamentsListListener listener : listeners) {
			        listener.onTournamentsListUpdateStarted();
			    }
			}
			
			@Override
			protected Map<String,String> doInBackground(Void... params) {
			    final Map<String,String> paramsMap = new HashMap<String,String>();
			    paramsMap.put("gameid", Integer.toString(Game.getInstance().getGameId()));
			    try {
				    return ApiWrapper.requestAction("arc_tourneys", paramsMap);
			    } catch (Exception e) {
			    	if (Log.LOG_ENABLED) {
			    		Log.e("Cannot update tournaments");
			    		e.printStackTrace();
			    	}
			    	return null;
			    }
			}
			
			@Override
			protected void onPostExecute(Map<String, String> tournamentsMap) {
				// The flag is cleared before parsing, so a listener reacting to either outcome can
				// start a new update.
				updateInProgress = false;
				if (tournamentsMap == null) {
					onError();
				} else {
					try {
						TournamentsList.this.setTournaments(tournamentsMap);
						onSuccess();
					} catch (Exception e) {
				    	if (Log.LOG_ENABLED) {
				    		Log.e("Cannot parse tournaments");
				    		e.printStackTrace();
				    	}
						onError();
					}
				}
			}

			private void onSuccess() {
			    for (OnTournamentsListListener listener : listeners) {
			        listener.onTournamentsListUpdateCompelte();
			    }
            }

            private void onError() {
                for (OnTournamentsListListener listener : listeners) {
                    listener.onTournamentsListUpdateFailed();
                }
            }
		}.execute();
	}
	
	public void addOnTournamentsListListener(OnTournamentsListListener listener) {
	    listeners.add(listener);
	}
	
	public void removeOnTournamentsListListener(OnTournamentsListListener listener) {
	    listeners.remove(listener);
	}
	
	public interface OnTournamentsListListener {
	    void onTournamentsListUpdateStarted();
	    void onTournamentsListUpdateCompelte();
	    void onTournamentsListUpdateFailed();
	}
}
