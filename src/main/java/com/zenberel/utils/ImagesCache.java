package com.zenberel.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads bitmaps by URL off the main thread and keeps them in memory. Listeners are called on the
 * main thread; loadImage must be called there too.
 */
public class ImagesCache {

	public interface OnImageLoadedListener {
		void imageLoaded(String url, Bitmap bitmap, boolean downloaded);
		void imageError(String url);
	}

	private static ImagesCache instance;

	private Map<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized ImagesCache getInstance() {
		if (instance == null) {
			instance = new ImagesCache();
		}
		return instance;
	}

	/**
	 * With useCache a kept bitmap is handed over at once (downloaded false) and a downloaded one is
	 * kept; forceReload downloads even when a bitmap is kept.
	 */
	public void loadImage(final String url, final boolean useCache, boolean forceReload, final OnImageLoadedListener listener) {
		if (useCache && !forceReload) {
			Bitmap bitmap = images.get(url);
			if (bitmap != null) {
				listener.imageLoaded(url, bitmap, false);
				return;
			}
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return SharedHTTPClient.downloadBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					listener.imageError(url);
					return;
				}
				if (useCache) {
					images.put(url, bitmap);
				}
				listener.imageLoaded(url, bitmap, true);
			}
		}.execute();
	}
}
