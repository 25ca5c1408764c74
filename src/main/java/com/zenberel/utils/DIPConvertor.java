package com.zenberel.utils;

import com.syvavex.base.BaseApplication;

/**
 * dp and px conversions with the display density. No Context is passed, because static
 * initialisers call these; the application must exist first.
 */
public class DIPConvertor {

	private static final float DENSITY = BaseApplication.getInstance().getResources().getDisplayMetrics().density;

	public static int dptopx(int dp) {
		return Math.round(dp * DENSITY);
	}

	public static int pxtodp(int px) {
		return Math.round(px / DENSITY);
	}
}
