/*
 * Static pass-through from any Context to the analytics methods of the app's MyApplication, which
 * is reached by casting the application context.
 */
package com.vallenia.photomontage.analytics;

import android.content.Context;

import com.vallenia.photomontage.MyApplication;

/**
 * Hands screens' events and views on to the Application's analytics.
 */
public class Analytics {

    private static MyApplication app(Context context) {
        // The application context must be a MyApplication, or this cast throws ClassCastException.
        return (MyApplication) context.getApplicationContext();
    }

    public static void init(Context context) {
        app(context).initAnalytics();
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        app(context).logEvent(category, action, label);
    }

    public static void trackScreen(Context context, String screenName) {
        app(context).logViewItem(screenName);
    }

    public static void logInstallSource(Context context, String source) {
        // Sent as an event with category "Install Source", the source as the action and the
        // package name as the label.
        trackEvent(context, "Install Source", source, context.getPackageName());
    }
}
