package com.vallenia.photomontage.utils;

import android.content.Context;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        // This is read in the constructor, so the object must be built before it is installed as
        // the default, or it would hand errors back to itself.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        ErrorLogger.logException(context, "CrashHandler", error);
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
