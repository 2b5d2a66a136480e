package util;

import android.util.Log;

/**
 * describe :Log statement
 */
public class DebugLog {
    /**
     * Logging is on until setDebugEnabled(false) is called.
     */
    private static boolean dBug = true;

    public static void setDebugEnabled(boolean debugEnabled) {
        dBug = debugEnabled;
    }

    public static void logDebug(String dat) {
        if (!dBug) {
            return;
        }
        Log.d("CH347LOG", dat);
    }

    /**
     * Discards its message whatever the debug flag says.
     */
    public static void logStub(String dat) {

    }
}
