/*
 * Loads a Typeface from the application's assets by file name and caches it in a static map, so
 * repeated names reuse one instance; a null load throws a RuntimeException.
 */
package com.zenberel.utils;

import android.graphics.Typeface;

import com.syvavex.base.BaseApplication;

import java.util.HashMap;

public class FontsManager {

	private static HashMap<String, Typeface> cachedFonts = new HashMap<String, Typeface>();
	
	public static Typeface getTypeface(String filename) {
		Typeface result = cachedFonts.get(filename);
		if (result != null) {
			return result;
		}
		
		result = Typeface.createFromAsset(BaseApplication.getInstance().getAssets(), filename);
		if (result == null) {
			throw new RuntimeException("Font " + filename + " was not found in the assets.");
		}
		
		cachedFonts.put(filename, result);
		return result;
	}
	
}
