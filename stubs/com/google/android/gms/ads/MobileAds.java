// Stand-in for the mobile ads SDK (not served here): start-up only logs the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("AdsStandIn", "initialize " + appId);
    }
}
