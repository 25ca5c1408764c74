/*
 * Shows a grid of other games and opens the one tapped. The list first comes from a JSON string
 * cached in shared preferences, or a built-in default when none is stored. UpdateGamesTask then
 * fetches a fresh list, and if it parses, shows it and stores it as the new cache. Tapping a game
 * launches its installed package, or opens its store page when no launch intent can be used, and
 * GamesAdapter renders each Game into a MoreGamesCell.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGamesActivity extends BaseActivity {

	private GamesAdapter adapter;
	private GridView gridView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_games_activity);
		
		gridView = (GridView) findViewById(R.id.gridView);
		adapter = new GamesAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Game game = adapter.getItem(position);
				try {
					Intent intent = getPackageManager().getLaunchIntentForPackage(game.getPackageName());
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					User u = User.getCurrentUser();
					// Login and password are passed only when a user is logged in and the target
					// app is signed with the same certificate as this one.
					if (u != null && getPackageManager().checkSignatures(getPackageName(), game.getPackageName()) == PackageManager.SIGNATURE_MATCH) {
						intent.putExtra("login", u.getUser());
						intent.putExtra("password", u.getPassword());
					}
					startActivity(intent);
				} catch (Exception e) {
					Uri uri = Uri.parse("market://details?id=" + game.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
		
		// A cache that fails to parse stops the activity with a RuntimeException; setCache only
		// ever stores a response that has already parsed.
		try {
			refresh(parseJson(getCache()));
		} catch (Exception e) {
			throw new RuntimeException();
		}
		
		new UpdateGamesTask().execute();
	}
	
	/**
	 * Replaces the adapter's whole contents with the given list.
	 */
	private void refresh(List<Game> games) {
		adapter.clear();
		for (Game game : games) {
			adapter.add(game);
		}
		adapter.notifyDataSetChanged();
	}
	
	private SharedPreferences getPreferences() {
		return BaseApplication.getInstance().getSharedPreferences("more_games", MODE_PRIVATE);
	}
	
	private String getCache() {
		// Cached list, falling back to a built-in default
		return getPreferences().getString("cache", "{\"Games\":[{\"Icon\":\"http://arcade.example/andr/BG_GAME.png\",\"Package\":\"com.example.backgammonlive\",\"Name\":\"Backgammon Live\",\"GameID\":5},{\"Icon\":\"http://arcade.example/andr/mahjong_icon.png\",\"Package\":\"com.example.mahjongsolitaire\",\"Name\":\"Mahjong Solitaire\",\"GameID\":28},{\"Icon\":\"http://arcade.example/andr/crib/crib_icon.jpg\",\"Package\":\"com.example.cribbage\",\"Name\":\"Cribbage Live\",\"GameID\":4},{\"Icon\":\"http://arcade.example/andr/pyr/pyr_android.jpg\",\"Package\":\"com.example.pyramids\",\"Name\":\"Pyramids Rush\",\"GameID\":25}],\"code\":0}");
	}
	
	private void setCache(String json) {
		getPreferences().edit().putString("cache", json).commit();
	}
	
	/**
	 * Expects an object with code 0 and a Games array; a non-zero code, or a missing Icon, Package
	 * or Name in any entry, throws, so one bad entry rejects the whole list.
	 */
	private List<Game> parseJson(String json) throws JSONException {
		List<Game> result = new ArrayList<Game>();
		JSONObject object = new JSONObject(json);
		if (object.getInt("code") != 0) {
			throw new JSONException("Code is not equal to 0");
		}
		JSONArray jsonGames = object.getJSONArray("Games");
		for (int i = 0; i < jsonGames.length(); ++i) {
			result.add(new Game(jsonGames.getJSONObject(i)));
		}
		return result;
	}
	
	private class UpdateGamesTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... args) {
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("do", "other_games"));
				pairs.add(new BasicNameValuePair("game_id", Integer.toString(com.syvavex.base.Game.getInstance().getGameId())));
				
				HttpResponse response = SharedHTTPClient.executeGet("http://www.arcade.example/cgi-bin/api.plx", pairs);
				// Any status from 200 to 399 returns the raw body; any other status, no response
				// or an exception returns null.
				if (response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 400) {
					String result = InputStreamUtils.toString(response.getEntity().getContent());
					Log.i("Server responded with: " + result);
					return result;
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update more games list");
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);
			try {
				// Parsing comes before caching, so only a response that parses replaces the stored
				// list; a null or rejected response throws here, is logged, and leaves the current
				// list shown.
				List<Game> games = parseJson(json);
				refresh(games);
				setCache(json);
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Cannot update more games list");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static class GamesAdapter extends ArrayAdapter<Game> {

		public GamesAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when one is given; the cell layout's root must be a
			// MoreGamesCell for these casts to hold.
			MoreGamesCell cell = (MoreGamesCell) convertView;
			if (cell == null) {
				cell = (MoreGamesCell) LayoutInflater.from(getContext()).inflate(R.layout.more_games_cell, parent, false);
			}
			Game item = getItem(position);
			cell.setGame(item);
			return cell;
		}
	}
	
	/**
	 * One grid entry built from an element of the Games array; its GameID field is not read.
	 */
	public static class Game {
		
		private String iconUrl;
		private String packageName;
		private String name;
		
		public Game(JSONObject json) throws JSONException {
			iconUrl = json.getString("Icon");
			packageName = json.getString("Package");
			name = json.getString("Name");
		}
		
		public String getIconUrl() { return iconUrl; }
		public String getPackageName() { return packageName; }
		public String getName() { return name; }
	}
}
