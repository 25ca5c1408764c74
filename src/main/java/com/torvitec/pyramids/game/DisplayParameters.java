/*
 * Computes one UI scale at class load from screen density and screen size in dp, and converts
 * sizes with it; position classes read it into static constants, and the application instance must
 * exist before first use.
 */
package com.torvitec.pyramids.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.BaseApplication;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

public class DisplayParameters {
    public static final float DEFAULT_SCALE;

    private DisplayParameters() {
        throw new UnsupportedOperationException();
    }

    static {
        Display display = ((WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        //Get screen resolution
        int w = display.getWidth();
        int h = display.getHeight();
        //convert pixels to DP's

        int maxRes = DIPConvertor.pxtodp(w);
        int minRes = DIPConvertor.pxtodp(h);
        // Orders the sides so maxRes is the longer, whatever the orientation.
        if (maxRes < minRes) {
            int tmp = maxRes;
            maxRes = minRes;
            minRes = tmp;
        }
        /**
         * Larger screens get a bigger scale on top of the display density
         */
        float scale = metrics.density;
        // The first matching tier wins, e.g. density 2.0 at 960 × 600 dp gives 2.6, and at 800 ×
        // 480 dp gives 2.2.
        if (maxRes >= 900 && minRes >= 580) {
            scale *= 1.3f;
        } else if (maxRes >= 780 && minRes >= 580) {
            scale *= 1.2f;
        } else if (maxRes >= 590 && minRes >= 350) {
            scale *= 1.1f;
        }
        Log.i("UI scale is set to " + scale + " (" + maxRes + "x" + minRes + ")");
        DEFAULT_SCALE = scale;
    }

    public static int scale(int value) {
        // Rounds to whole pixels: 69 at scale 2.6 is 179.4, giving 179.
        return Math.round(value * DEFAULT_SCALE);
    }

    public static float scale(float value) {
        return value * DEFAULT_SCALE;
    }

    public static float scaleBack(float px) {
        return Math.round(px / DEFAULT_SCALE);
    }

    public static float scaleBack(int x) {
        return Math.round(x / DEFAULT_SCALE);
    }
}
