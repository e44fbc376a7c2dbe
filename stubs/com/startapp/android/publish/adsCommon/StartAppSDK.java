// Stand-in for an ad network SDK (not served here): start-up only logs.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        Log.i("AdsStandIn", "init " + appId);
    }
}
