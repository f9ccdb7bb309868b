package com.cocos.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos engine's Java-to-JS bridge. The engine is not part of this project, so
 * the script that the game would run is logged instead, and a run shows what the JS side hears.
 */
public class CocosJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.d("CocosJavascriptJavaBridge", "evalString: " + value);
    }
}
