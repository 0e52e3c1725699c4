/*
 * Thin wrappers over Log.d: log uses the fixed tag "AppLog", and logWithTag uses the caller's tag.
 */
package app.util;

import android.util.Log;

/** Debug logging for the app. */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, message);
    }
}
