/*
 * Base for the app's screens. Permission checks require all three of storage read, storage write
 * and camera to be granted. The interstitial is created and its unit id set by initAds. loadAds
 * requests an ad only when none is loaded. showAd shows a loaded ad and then asks for the next
 * one. registerUserAction keeps a persisted counter and calls showAd on every multiple of the
 * stored "interstitial_position".
 */
package com.vallenia.photomontage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vallenia.photomontage.dialog.MessageHelper;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;

/**
 * Parent of every screen: its handler and message helper, the storage and camera permissions,
 * starting screens for a result, the user-action count that shows an interstitial, and the ad set-up.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    protected Handler handler = new Handler();
    public MessageHelper dialogs = new MessageHelper();
    private InterstitialAd interstitialAd;
    /**
     * Set in onPostCreate, which runs after onCreate has returned.
     */
    private boolean dataReady = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        dataReady = true;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public boolean isPermissionGranted() {
        for (String permission : PERMISSIONS) {
            // Returns false at the first permission that is not granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(this, PERMISSIONS, requestCode);
    }

    /**
     * Starts the screen for a result. A null intent starts nothing.
     */
    public void openActivityForResult(Context context, Intent intent, int requestCode) {
        if (intent != null)
            startActivityForResult(intent, requestCode);
    }

    /**
     * True once the screen's onCreate has finished.
     */
    public boolean isDataReady() {
        return dataReady;
    }

    public void dismissKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the instance token and stores it. It starts no other request.
     */
    public void fetchToken() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            // A null or empty token leaves any previously stored token in place.
            if (token != null && token.length() != 0)
                AppUtils.putString(this, AppConstants.TOKEN_KEY, token);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Every "interstitial_position" actions shows the interstitial; 0 never does.
     */
    public void registerUserAction() {
        // The count is persisted, so it keeps growing across screens and launches.
        int count = AppUtils.getInt(this, "user_action_count", 0) + 1;
        AppUtils.putInt(this, "user_action_count", count);
        int position = AppUtils.getInt(this, "interstitial_position", 0);
        // For example, with position 3 the ad is shown at counts 3, 6, 9 and so on. A position of
        // 0 or less skips the modulo and never shows an ad.
        if (position > 0 && count % position == 0)
            showAd();
    }

    public void initAds() {
        try {
            // MobileAds is initialised and the interstitial created only once per activity. The
            // unit id is read from storage on every call.
            if (interstitialAd == null) {
                MobileAds.initialize(this, AppUtils.getString(this, "google_app_id", ""));
                interstitialAd = new InterstitialAd(this);
            }
            interstitialAd.setAdUnitId(AppUtils.getString(this, "google_interstitial_id", ""));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void loadAds() {
        initAds();
        // Requests a new ad only if none is waiting. This avoids replacing an ad that is already
        // loaded.
        if (interstitialAd != null && !interstitialAd.isLoaded())
            interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showAd() {
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
        // Starts loading the next ad straight after showing the current one.
        loadAds();
    }
}
