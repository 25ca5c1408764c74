package com.zenberel.utils;

import org.json.JSONObject;

/**
 * Lenient conversions of server values; they never throw.
 */
public class ParseUtils {

	/**
	 * null for null and JSON null.
	 */
	public static String objToStr(Object o) {
		if (o == null || o == JSONObject.NULL) {
			return null;
		}
		return String.valueOf(o);
	}

	/**
	 * 0 for null, "null" and anything that is not an integer.
	 */
	public static int objToInt(Object o) {
		try {
			return Integer.parseInt(objToStr(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
