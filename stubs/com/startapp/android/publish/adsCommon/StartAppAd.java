// Stand-in for an ad network SDK's ads (not served here): no splash ad is shown.
package com.startapp.android.publish.adsCommon;

public class StartAppAd {

    public static void disableSplash() {
    }
}
