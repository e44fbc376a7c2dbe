// Stand-in for the analytics SDK (not served here): it writes each event to the log and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "AnalyticsStandIn";
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMinimumSessionDuration(long millis) {
    }

    /**
     * Ignored here; the SDK ends a session after this long without activity.
     */
    public void setSessionTimeoutDuration(long millis) {
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }

    public void logEvent(String name, Bundle params) {
        if (enabled)
            Log.i(TAG, name + " " + params);
    }
}
