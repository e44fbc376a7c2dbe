// Stand-in for the mobile ads SDK's interstitial (not served here): an ad unit id counts as a
// loaded ad, and showing it only logs; nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId = "";
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Loaded at once here; the SDK loads asynchronously.
        loaded = adUnitId != null && adUnitId.length() != 0;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("AdsStandIn", "interstitial " + adUnitId);
        loaded = false;
    }
}
