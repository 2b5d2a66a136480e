/*
 * Writes debug messages to the Android log under one fixed tag, behind a static switch that starts
 * enabled.
 */
package util;

import android.util.Log;

/**
 * describe :Log statement
 */
public class DebugLog {
    private static boolean enabled = true;

    public static void setDebugEnabled(boolean debugEnabled) {
        enabled = debugEnabled;
    }

    public static void logDebug(String msg) {
        if (!enabled) {
            return;
        }
        Log.d("CH347LOG", msg);
    }

    public static void logStub(String msg) {

    }
}
