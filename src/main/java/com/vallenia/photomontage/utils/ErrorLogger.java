package com.vallenia.photomontage.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's debug lines and caught exceptions to the log while debugging is on.
 */
public class ErrorLogger {

    private static final String TAG = "PhotoEditor";
    /**
     * Logging is on until setEnabled(false), so anything logged before that call is written.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void debug(String tag, String message) {
        if (enabled)
            Log.d(tag, "" + message);
    }

    public static void logException(Throwable error) {
        if (enabled)
            Log.e(TAG, "" + error, error);
    }

    public static void logException(Context context, String tag, Throwable error) {
        if (enabled)
            Log.e(tag, "" + error, error);
    }
}
