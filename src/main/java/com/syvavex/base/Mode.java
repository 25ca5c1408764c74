/*
 * Holds the app-wide presentation mode, which starts as ONLY_FREE until refreshMode asks the
 * server for the current game.
 */
package com.syvavex.base;

import com.syvavex.base.httpserver.ApiWrapper;
import com.zenberel.utils.Log;

import java.util.HashMap;
import java.util.Map;

public enum Mode {
    FULL, ONLY_FREE;
    private static Mode sCurrentMode = ONLY_FREE;

    public static Mode getCurrentMode() {
        return sCurrentMode;
    }

    public static void setCurrentMode(Mode currentMode) {
        Log.d("Mode changed to "+currentMode);
        sCurrentMode = currentMode;
    }

    public static void refreshMode() throws Exception {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("game_id", Integer.toString(Game.getInstance().getGameId()));

        Map<String, String> responseParams = ApiWrapper.requestAction("presentation_mode", requestParams);

        // A missing "mode" key or the value "none" in any case means FULL, and any other value
        // means ONLY_FREE. An exception from requestAction propagates before this point, leaving
        // the mode unchanged.
        if (!responseParams.containsKey("mode") || responseParams.get("mode").equalsIgnoreCase("none")) {
            Mode.setCurrentMode(Mode.FULL);
        } else {
            Mode.setCurrentMode(Mode.ONLY_FREE);
        }
    }
}
