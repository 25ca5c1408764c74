package com.zenberel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvavex.base.BaseApplication;

import java.util.UUID;

/**
 * An id for this installation: a random UUID made on first use and kept in the preferences.
 */
public class UDID {

	private static String id;

	public static synchronized String id() {
		if (id == null) {
			SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences("udid", Context.MODE_PRIVATE);
			id = preferences.getString("udid", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString("udid", id).commit();
			}
		}
		return id;
	}
}
