/*
 * When the class loads, it cuts the avatar sprite strips from the assets into 30 separate bitmaps
 * per size and hands them out by id. Medium icons always come from the 31-pixel strip. Small icons
 * come from the 20-pixel strip on screens at medium density or lower, and otherwise from the
 * medium strip marked as high density.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.syvavex.base.BaseApplication;

import java.io.InputStream;

public class Avatar {

	public static enum AvatarSize {
		SMALL(0), MEDIUM(1), BIG(2);
		private int value;

		AvatarSize(int value) {
			this.value = value;
		}

		/**
		 * Scans the constants in order; a value with no match gives null.
		 */
		public static AvatarSize fromInt(int value) {
			for (int i = 0; i < values().length; ++i) {
				AvatarSize current = values()[i];
				if (current.value == value)
					return current;
			}
			return null;
		}
	}

	private static final String ALL_AVATAR_IMG_SMALL = "faces_x20.png";
	private static final String ALL_AVATAR_IMG_MEDIUM = "faces_x30.png";

	private static Bitmap avatarsSmall[] = new Bitmap[30];
	private static Bitmap avatarsMedium[] = new Bitmap[30];
	private static final int avatarCount = 30;

	static {
		try {
			Context context = BaseApplication.getInstance();
			InputStream in = context.getAssets().open(ALL_AVATAR_IMG_MEDIUM);
			Bitmap allAvatarsMedium = BitmapFactory.decodeStream(in);
			in.close();
			
			for (int i = 0; i < avatarCount; ++i) {
				// Icon i starts at x = 31 * i, so the last one ends at column 929 and the strip
				// must be at least 930 pixels wide.
				avatarsMedium[i] = getIcon(allAvatarsMedium, 31 * i, 31);
			}
			
			Bitmap allAvatarsTmp = null;
			if (BaseApplication.getInstance().getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
				in = context.getAssets().open(ALL_AVATAR_IMG_SMALL);
				allAvatarsTmp = BitmapFactory.decodeStream(in);
				in.close();
				for (int i = 0; i < avatarCount; ++i) {
					// Same layout at 20 pixels per icon, so this strip must be at least 600 pixels
					// wide.
					avatarsSmall[i] = getIcon(allAvatarsTmp, 20 * i, 20);
				}
			}
			else {
				// the medium strip is already decoded; getIcon copies what it cuts out of it
				allAvatarsTmp = allAvatarsMedium;
				for (int i = 0; i < avatarCount; ++i) {
					avatarsSmall[i] = getIcon(allAvatarsTmp, 31 * i, 31);
					avatarsSmall[i].setDensity(DisplayMetrics.DENSITY_HIGH);
				}
			}
		}
		catch (Exception ex) {
			// Any asset or decode failure makes class initialization fail, so the first use of
			// Avatar throws.
			throw new RuntimeException("Cannot init avatars");
		}
	}

	// cuts one icon of the given width out of a horizontal sprite strip
	private static Bitmap getIcon(Bitmap template, int x, int width) {
		// Copies a block of the given width, starting at column x and spanning the full strip
		// height, into a new ARGB_8888 bitmap marked default density.
		int[] pixels = new int[width * template.getHeight()];
		template.getPixels(pixels, 0, width, x, 0, width, template.getHeight());
		Bitmap result = Bitmap.createBitmap(width, template.getHeight(), Bitmap.Config.ARGB_8888);
		result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		result.setPixels(pixels, 0, width, 0, 0, width, template.getHeight());
		return result;
	}

	public static Bitmap getStandartAvatar(AvatarSize size, int id) {
		// Only ids 1 to 29 yield an image, and index 0 is never returned. SMALL reads the small
		// set; every other size, including BIG, reads the medium set.
		if (id < 1 || id >= avatarCount)
			return null;
		if (size == AvatarSize.SMALL)
			return avatarsSmall[id];
		else
			return avatarsMedium[id];
	}
}
