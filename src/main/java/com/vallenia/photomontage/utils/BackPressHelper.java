package com.vallenia.photomontage.utils;

import android.os.SystemClock;

/**
 * Remembers a first back press for a while, so a second one within that time can exit.
 */
public class BackPressHelper {

    /**
     * Uptime never goes back, so changing the wall clock cannot cut short or stretch the exit
     * window.
     */
    private static long exitDeadline = 0;

    public static boolean isExitPending() {
        return SystemClock.uptimeMillis() < exitDeadline;
    }

    public static void startExitTimer(long millis) {
        exitDeadline = SystemClock.uptimeMillis() + millis;
    }
}
