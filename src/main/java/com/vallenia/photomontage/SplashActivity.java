/*
 * Runs the app's start screen: it sets up the ad and analytics SDKs, shows four entry buttons and
 * a horizontal list of other apps, and drives a photo pick, crop and edit flow through request
 * codes handled in onActivityResult. About a second after onCreate, splashRunnable starts
 * FcmTokenTask. Its onPostExecute either reuses the cached server response through
 * parseAppResponse or calls fetchAppData, whose AppDataCallback stores the body and parses it.
 * parseAppResponse copies server settings into preferences through AppUtils, fills the adapter and
 * may show an update dialog. A launch counter in the rateus_count preference, bumped in onCreate,
 * lets rateUsRunnable show a rating dialog, and the value -1 turns that dialog off for good.
 */
package com.vallenia.photomontage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.modelsclass.MoreAppData;
import com.android.modelsclass.ResponseApp;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.vallenia.photomontage.adapter.MoreAppsAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.config.NetworkConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import cz.msebera.android.httpclient.Header;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.BackPressHelper;
import com.vallenia.photomontage.utils.CrashHandler;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.FilePathHelper;
import com.vallenia.photomontage.utils.PlayStoreHelper;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Uses handler, dialogs, getActivity, isPermissionGranted, requestPermission,
 * openActivityForResult and fetchToken, which are not declared in this class; both runnables below
 * are posted on that shared handler.
 */
public class SplashActivity extends BaseActivity {
    private String TAG = "SplashActivity";
    /**
     * Compared by reference in buttonClickListener to pick the action, so each field must hold the
     * very view the listener was set on.
     */
    private ImageView cameraButton, galleryButton, myWorkButton, myIdeasButton;
    private AlertDialog rateUsDialog;

    /**
     * Shared by all four buttons. It removes both pending runnables first, so a tap made before
     * the one-second splash step or the three-second rate-us step keeps them from firing over the
     * next screen. It then closes the loader and dialogs before dispatching.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handler.removeCallbacks(rateUsRunnable);
            handler.removeCallbacks(splashRunnable);
            // A failure while closing the UI is logged and does not stop the dispatch below.
            try {
                showProgress(false);
                dialogs.dismiss();
                dismissRateUsDialog();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            if (v == cameraButton) {
                onCameraClicked();
            } else if (v == galleryButton) {
                onGalleryClicked();
            } else if (v == myWorkButton) {
                onMyWorkClicked();
            } else if (v == myIdeasButton) {
                onMyIdeasClicked();
            }
        }
    };
    /**
     * Singleton handed to MoreAppsAdapter; it stays null if getInstance throws, and the adapter
     * then receives null.
     */
    ImageLoader imageLoader;
    /**
     * Image shared by the camera, gallery and crop steps: openCamera creates it, the camera and
     * gallery results may replace or clear it, and startCropping reads it.
     */
    File capturedImageFile;
    private MoreAppsAdapter moreAppsAdapter;
    /**
     * Kept so fetchAppData and onDestroy can cancel the request still in flight.
     */
    private AsyncHttpClient adLoader;
    /**
     * Kept so onDestroy can cancel the running task.
     */
    private FcmTokenTask tokenTask;
    private com.android.progressview.ProgressLoader progressLoader;

    /**
     * Posted three seconds after onCreate. The dialog shows only when rating is not turned off
     * (-1), the network is up and the count has reached 5. For example, counts of 1, 2, 3, 4 and 5
     * over five launches first show it on the fifth launch, and showRateUsDialog then puts the
     * count back to 0.
     */
    Runnable rateUsRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppUtils.getInt(getActivity(), "rateus_count", 0) != -1) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    if (AppUtils.getInt(getActivity(), "rateus_count", 0) >= 5)
                        showRateUsDialog();
                }
            }
        }
    };

    /**
     * Checks whether the hard-coded package is installed: getPackageInfo throws
     * NameNotFoundException for a missing package, and that maps to false.
     */
    private boolean isIndiaAppInstalled() {
        boolean app_installed;
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo("com.mobile.indiapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        ErrorLogger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Same check as isIndiaAppInstalled, applied to the Play Store package.
     */
    private boolean isPlayStoreInstalled() {
        boolean app_installed;
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        ErrorLogger.debug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Posted one second after onCreate, again by FcmTokenTask when no token came back, and again
     * on a 0xDE result. It removes itself first, so a second post queued meanwhile does not make
     * it run twice.
     */
    Runnable splashRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(splashRunnable);

            // Offline, the screen is built only from the last cached response, and nothing runs if
            // no response was ever stored.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // Ad setup runs only while tokenRefreshed is false, so the second run scheduled by
                // FcmTokenTask, which sets the flag, skips it.
                if (!tokenRefreshed) {
                    // MobileAds is initialized when add_data is 1 to 4 and the stored id is
                    // non-empty. The default 1 means a first launch, before any response has been
                    // parsed, qualifies.
                    if (AppUtils.getInt(getActivity(), "add_data", 1) == 2 ||
                            AppUtils.getInt(getActivity(), "add_data", 1) == 3 ||
                            AppUtils.getInt(getActivity(), "add_data", 1) == 1 ||
                            AppUtils.getInt(getActivity(), "add_data", 1) == 4) {
                        if (AppUtils.getString(getActivity(), "google_app_id", "YOUR_ADMOB_APP_ID").length() != 0)
                            MobileAds.initialize(getActivity(), AppUtils.getString(getActivity(), "google_app_id", "YOUR_ADMOB_APP_ID"));
                    }
                    initAds();
                    loadAds();
                }
                // A new task is made on each run because an AsyncTask instance can execute only
                // once; its onPostExecute picks between the cache and a network fetch.
                tokenTask = new FcmTokenTask();
                tokenTask.execute();

            } else {
                if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0)
                    parseAppResponse();

            }
        }
    };
    /**
     * Set to true on the background thread by FcmTokenTask when a token arrives, or in its
     * onPostExecute after a failed first try. It is read by splashRunnable and AppDataCallback.
     */
    boolean tokenRefreshed = false;

    /**
     * Reused list: parseAppResponse clears and refills it, then hands it to the adapter.
     */
    private ArrayList<MoreAppData> moreAppDataList = new ArrayList<MoreAppData>();


    /**
     * Sets up the SDKs, crash handling and views, then posts splashRunnable at 1000 ms and, unless
     * rating is turned off, rateUsRunnable at 3000 ms.
     */
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A StartApp setup failure is only logged, so the rest of onCreate still runs.
            StartAppSDK.init(getActivity(), "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "StartAppSDK SplashActivity Init", ex);
        }
        setContentView(R.layout.activity_splash);
        Analytics.init(getActivity());
        // CrashHandler receives uncaught exceptions from every thread that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity()));

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        try {
            // Stores the screen size and density as a string such as " (1080 X 1920 Dpi-480)"
            // under screen_information.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            String device_dpi_info = " (" + metrics.widthPixels + " X " + metrics.heightPixels + " Dpi-" + metrics.densityDpi + ")";
            AppUtils.putString(getActivity(), "screen_information", device_dpi_info);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Report the install source only once
        if (!AppUtils.getBoolean(getActivity(), "nine_apps", false)) {
            // The flag is set before the checks, so even a failure during them is not retried. If
            // both packages are present, both sources are logged.
            AppUtils.putBoolean(getActivity(), "nine_apps", true);
            if (isIndiaAppInstalled()) {
                Analytics.logInstallSource(getActivity(), "9 Apps");
            }
            if (isPlayStoreInstalled()) {
                Analytics.logInstallSource(getActivity(), "Play Store");
            }
        }
        // Runs before initImageLoader, which is fine because checkDailyUpdate fetches its own
        // ImageLoader instance.
        checkDailyUpdate();
        initImageLoader();

        cameraButton = (ImageView) findViewById(R.id.img_camera);
        galleryButton = (ImageView) findViewById(R.id.img_gallery);
        myWorkButton = (ImageView) findViewById(R.id.img_my_work);
        myIdeasButton = (ImageView) findViewById(R.id.img_my_ideas);

        cameraButton.setOnClickListener(buttonClickListener);
        myWorkButton.setOnClickListener(buttonClickListener);
        galleryButton.setOnClickListener(buttonClickListener);
        myIdeasButton.setOnClickListener(buttonClickListener);

        // Horizontal list of other apps; it stays empty until parseAppResponse calls setItems.
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.list_more_apps);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(getActivity(), imageLoader);
        mRecyclerView.setAdapter(moreAppsAdapter);

        moreAppsAdapter.setOnItemClickListener(new MoreAppsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The item is taken from the clicked view's tag, not from position; a view with no
                // tag does nothing.
                MoreAppData moreAppData = (MoreAppData) v.getTag();
                if (moreAppData != null) {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        dialogs.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
                    } else {
                        try {
                            Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", moreAppData.package_name);
                            // Apps not yet installed open their store listing, installed ones are
                            // launched, and any error is logged.
                            if (!AppUtils.isAppInstalled(getActivity(), moreAppData.package_name)) {
                                PlayStoreHelper.openStorePage(getActivity(), moreAppData.package_name);
                            } else {
                                PlayStoreHelper.launchApp(getActivity(), moreAppData.package_name);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                }
            }
        });

        // Removing before posting leaves a single pending splash run even if one was already
        // queued.
        handler.removeCallbacks(splashRunnable);
        handler.postDelayed(splashRunnable, 1000);

        try {
            // -1 means the user chose to rate and the counter is frozen. Any other value goes up
            // by one per launch, so 4 becomes 5, which rateUsRunnable then treats as due.
            int rateUsCount = AppUtils.getInt(getActivity(), "rateus_count", 0);
            if (rateUsCount != -1) {
                AppUtils.putInt(getActivity(), "rateus_count", (rateUsCount + 1));
                handler.removeCallbacks(rateUsRunnable);
                handler.postDelayed(rateUsRunnable, 3000);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * If getInstance throws, the error is logged and imageLoader stays null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * All four click handlers follow this pattern: without permission they request it with their
     * own code, and onRequestPermissionsResult calls the same handler again once it is granted.
     */
    public void onCameraClicked() {
        if (!isPermissionGranted()) {
            requestPermission(AppConstants.CAMERA_PERMISSION_CODE);
        } else {
            openCamera();
        }
    }

    public void onGalleryClicked() {
        if (!isPermissionGranted()) {
            requestPermission(AppConstants.GALLERY_PERMISSION_CODE);
        } else {
            openGallery();
        }
    }

    /**
     * The result comes back under MY_WORK_REQUEST_CODE, which onActivityResult answers with
     * registerUserAction.
     */
    public void onMyWorkClicked() {
        if (!isPermissionGranted()) {
            requestPermission(AppConstants.MY_WORK_PERMISSION_CODE);
        } else {
            try {
                Intent intent = new Intent(getActivity(), MyGallaryActivity.class);
                openActivityForResult(getActivity(), intent, AppConstants.MY_WORK_REQUEST_CODE);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    public void onMyIdeasClicked() {
        if (!isPermissionGranted()) {
            requestPermission(AppConstants.MY_IDEAS_PERMISSION_CODE);
        } else {
            try {
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                openActivityForResult(getActivity(), intent, AppConstants.MY_IDEAS_REQUEST_CODE);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * grantResults is ignored and isPermissionGranted is checked again, so a denial just ends the
     * flow with no message. Each code reruns its own click handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.MY_WORK_PERMISSION_CODE) {
            if (isPermissionGranted()) {
                onMyWorkClicked();
            }
        } else if (requestCode == AppConstants.MY_IDEAS_PERMISSION_CODE) {
            if (isPermissionGranted()) {
                onMyIdeasClicked();
            }
        } else if (requestCode == AppConstants.GALLERY_PERMISSION_CODE) {
            if (isPermissionGranted()) {
                onGalleryClicked();
            }
        } else if (requestCode == AppConstants.CAMERA_PERMISSION_CODE) {
            if (isPermissionGranted()) {
                onCameraClicked();
            }
        }
    }

    // Refreshes local data when the last refresh is more than a week old
    public void checkDailyUpdate() {
        // Dates are stored as dd-MM-yyyy and converted to yyyy-MM-dd before getDayDifference is
        // called.
        String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");

        // For example, a stored date eight days before today gives 8 and triggers the refresh
        // below, while exactly 7 does not.
        int day_different = AppUtils.getDayDifference(AppUtils.convertDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.convertDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));
        ErrorLogger.debug(TAG, "last_update:" + last_update);
        ErrorLogger.debug(TAG, "current_update:" + current_update);
        ErrorLogger.debug(TAG, "day_different:" + day_different);
        // Runs only when more than 7 days have passed. The date is stored only after the clear
        // steps finish, so a failure, or a null ImageLoader, means another try on the next launch.
        if (day_different > 7) {
            try {
                // DataRefresher.refresh runs before the caches are cleared; if it throws, the
                // clearing and the date write below are both skipped.
                com.vallenia.photomontage.sync.DataRefresher loader = new com.vallenia.photomontage.sync.DataRefresher(getActivity());
                loader.refresh();

                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Shows the loader, which onActivityResult hides again, then asks a camera app to write into a
     * new file from AppUtils.createImageFile.
     */
    public void openCamera() {
        try {


            showProgress(true);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            cameraIntent.putExtra("android.intent.extra.finishOnCompletion", true);

            capturedImageFile = AppUtils.createImageFile();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ErrorLogger.debug(TAG, "SDK >= N 24");
                Uri imageUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".provider", capturedImageFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            } else {
                ErrorLogger.debug(TAG, "SDK: " + Build.VERSION.SDK_INT);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedImageFile));
            }

            // The result arrives in onActivityResult under 0xBF.
            startActivityForResult(cameraIntent, 0xBF);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Lets the user pick any image type; the result returns under 0x124.
     */
    public void openGallery() {
        try {

            showProgress(true);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);


            startActivityForResult(intent, 0x124);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens CropImageActivity with the absolute path in the image_uri extra, and the result
     * returns under 0x189. A null or missing file shows a message instead, which also covers a
     * gallery pick whose path could not be resolved.
     */
    public void startCropping() {
        if (capturedImageFile != null && capturedImageFile.exists()) {
            String file_path = capturedImageFile.getAbsolutePath();
            ErrorLogger.debug(TAG, "file_path::" + file_path);

            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("image_uri", file_path);
            startActivityForResult(intent, 0x189);
        } else {
            dialogs.showMessage(getActivity(), getString(R.string.Picture_not_exist_in_memory_card));
        }
    }

    /**
     * The same 9824 request code is matched in onActivityResult to call registerUserAction.
     */
    private void openMainActivity(String original_path, String crop_path) {
        // Without permission this requests MAIN_PERMISSION_CODE; otherwise both paths go to
        // MainActivity as the image_path and cropp_path extras.
        if (!isPermissionGranted()) {
            requestPermission(AppConstants.MAIN_PERMISSION_CODE);
        } else {
            try {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("image_path", original_path);
                intent.putExtra("cropp_path", crop_path);
                openActivityForResult(getActivity(), intent, 9824);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Every result first hides the loader and dialogs shown before leaving, then dispatches on
     * request code. A code with no branch, such as 0x6C from the feedback email, goes no further.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            showProgress(false);
            dialogs.dismiss();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        if (requestCode == 9824 || requestCode == AppConstants.MY_WORK_REQUEST_CODE || requestCode == AppConstants.MY_IDEAS_REQUEST_CODE) {
            registerUserAction();
        } else if (requestCode == 0xDE) {
            // 0xDE restarts the splash step one second later, with the same remove-then-post
            // pattern as onCreate.
            handler.removeCallbacks(splashRunnable);
            handler.postDelayed(splashRunnable, 1000);
        } else if (requestCode == 0xBF) {
            if (resultCode == RESULT_OK) {
                // The file from openCamera is kept when the camera wrote to it. Only when it is
                // null or missing and the camera returned a URI is the path resolved from that
                // URI.
                if ((capturedImageFile == null || !capturedImageFile.exists()) && data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    ErrorLogger.debug(TAG, "fileUri Temp : " + fileUri.getPath());
                    String justPath = FilePathHelper.getPath(getActivity(), fileUri);
                    if (justPath != null && justPath.length() != 0) {
                        capturedImageFile = new File(justPath);
                        ErrorLogger.debug(TAG, "fileUri : " + capturedImageFile.getAbsolutePath());
                    }
                }
                // startCropping runs even when no file was found, so the user sees the
                // missing-picture message.
                startCropping();
            }
        } else if (requestCode == 0x124) {
            if (resultCode == RESULT_OK) {
                // Cleared first so an old camera file is never cropped when the picked URI cannot
                // be turned into a path.
                capturedImageFile = null;
                if (data != null && data.getData() != null) {
                    Uri fileUri = data.getData();
                    ErrorLogger.debug(TAG, "tmp_fileUri : " + fileUri.getPath());
                    String tmp_path = FilePathHelper.getPath(getActivity(), fileUri);
                    if (tmp_path != null && tmp_path.length() != 0) {
                        String selectedImagePath = tmp_path;

                        ErrorLogger.debug(TAG, "selectedImagePath : " + selectedImagePath);

                        capturedImageFile = new File(selectedImagePath);
                        ErrorLogger.debug(TAG, "fileUri : " + capturedImageFile.getAbsolutePath());
                    }
                }
                startCropping();

            }
        } else if (requestCode == 0x189) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // Both extras must be present and non-empty; otherwise the result is dropped
                    // without a message.
                    if (data.getExtras().containsKey("cropp_path") && data.getExtras().containsKey("image_path")) {
                        String crop_path = data.getStringExtra("cropp_path");
                        String image_path = data.getStringExtra("image_path");
                        if (crop_path != null && crop_path.length() != 0 && image_path != null && image_path.length() != 0) {

                            ErrorLogger.debug(TAG, "cropp_path::" + crop_path);
                            ErrorLogger.debug(TAG, "image_path::" + image_path);
                            try {
                                openMainActivity(image_path, crop_path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any dialog already open and resets the counter to 0 at once, so even a dialog that
     * is never answered needs five more launches before it returns.
     */
    public void showRateUsDialog() {
        try {
            dismissRateUsDialog();

            AppUtils.putInt(getActivity(), "rateus_count", 0);

            // Both strings are format patterns that receive the app name.
            String dialogtitle = String.format(getString(R.string.rate_us_title), "" + getString(R.string.app_name));
            String dialogcomment = String.format(getString(R.string.rate_us_desc), "" + getString(R.string.app_name));

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            alertDialogBuilder.setTitle(dialogtitle);
            alertDialogBuilder.setMessage(dialogcomment);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton(R.string.lbl_rate_us, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.lbl_rate_us) + " Dialog");
                        // -1 turns the prompt off for good: onCreate stops counting and
                        // rateUsRunnable never shows it again.
                        AppUtils.putInt(getActivity(), "rateus_count", -1);
                        PlayStoreHelper.openStorePage(getActivity());

                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.lbl_remind_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    try {
                        if (dialog != null)
                            dialog.dismiss();

                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }

                }
            });
            // Dismiss also fires after either button, so the -1 check keeps a rating choice from
            // being reset to 0.
            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivity(), "rateus_count", 0) != -1)
                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                }
            });

            // Cancelling by back press or an outside tap applies the same guarded reset.
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivity(), "rateus_count", 0) != -1)
                        AppUtils.putInt(getActivity(), "rateus_count", 0);
                }
            });
            rateUsDialog = alertDialogBuilder.create();
            rateUsDialog.show();

            // Colours are set after show, once the buttons exist.
            rateUsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            rateUsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));


        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Removes both runnables, cancels the token task and any HTTP request, and closes the loader
     * and dialogs, so work started by this screen stops before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(rateUsRunnable);
        handler.removeCallbacks(splashRunnable);

        try {
            if (tokenTask != null)
                tokenTask.cancel(true);
            if (adLoader != null)
                adLoader.cancelRequests(getActivity(), true);
            showProgress(false);
            dialogs.dismiss();
            dismissRateUsDialog();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        super.onDestroy();
    }

    /**
     * Creates the loader once and reuses it; hiding it when it was never created does nothing.
     * Errors, including errors thrown while logging, are swallowed.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressLoader == null)
                    progressLoader = new com.android.progressview.ProgressLoader(getActivity());
                progressLoader.setColor(R.color.loader);
                progressLoader.setCancelable(true);
                progressLoader.run();
            } else {
                if (progressLoader != null)
                    progressLoader.dismiss();
            }
        } catch (Exception ex) {
            try {
                ErrorLogger.logException(ex);
            } catch (Exception ex2) {
                ErrorLogger.logException(ex2);
            }
        }
    }

    /**
     * Does nothing offline. Otherwise it cancels any request in flight, builds a new client and
     * posts the NetworkConfig params to the app data URL. The token only decides, in
     * AppDataCallback, whether the response time is stored.
     */
    public void fetchAppData(final String token) {

        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {

                RequestParams params = NetworkConfig.getRequestParams(getActivity());

                if (adLoader != null)
                    adLoader.cancelRequests(getActivity(), true);
                adLoader = new AsyncHttpClient();

                AppUtils.setupRequester(getActivity(), adLoader, false);
                adLoader.post(getActivity(), NetworkConfig.getAppDataUrl(getActivity()), params, new AppDataCallback(token));

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }


    /**
     * Always works from the cached string in last_responce_data, so fresh and offline data go
     * through the same path. An empty cache skips straight to the network check at the end.
     */
    public void parseAppResponse() {
        String last_data = AppUtils.getString(getActivity(), "last_responce_data", "");
        ErrorLogger.debug(TAG, "parseResponceAppData response:" + last_data);
        try {
	
            if (last_data.length() > 0) {
                
                Type ct = new TypeToken<ResponseApp>() {}.getType();
                
                ResponseApp responseObj = (new Gson()).fromJson(last_data, ct);

                // Settings are stored only for statuscode 1. Each flag becomes true only for the
                // value 1, so rotate_data 2 stores false.
                if (responseObj != null && responseObj.statuscode == 1) {

                    if (responseObj.rotate_data == 1) {
                        AppUtils.putBoolean(getActivity(), "rotate_data", true);
                    } else {
                        AppUtils.putBoolean(getActivity(), "rotate_data", false);
                    }


                    if (responseObj.show_progress == 1) {
                        AppUtils.putBoolean(getActivity(), "show_progress", true);
                    } else {
                        AppUtils.putBoolean(getActivity(), "show_progress", false);
                    }

                    if (responseObj.direct_add == 1) {
                        AppUtils.putBoolean(getActivity(), "direct_add", true);
                    } else {
                        AppUtils.putBoolean(getActivity(), "direct_add", false);
                    }

                    if (responseObj.direct_add_progress == 1) {
                        AppUtils.putBoolean(getActivity(), "direct_add_progress", true);
                    } else {
                        AppUtils.putBoolean(getActivity(), "direct_add_progress", false);
                    }

                    if (responseObj.set_cancelable == 1) {
                        AppUtils.putBoolean(getActivity(), "set_cancelable", true);
                    } else {
                        AppUtils.putBoolean(getActivity(), "set_cancelable", false);
                    }
		
					// Integer settings are stored as sent, while a null string field leaves the
					// value stored earlier in place.
					AppUtils.putInt(getActivity(), "add_data", responseObj.add_data);
					AppUtils.putInt(getActivity(), "photo_ideas", responseObj.photo_ideas);

                    if (responseObj.token != null) {
                        AppUtils.putString(getActivity(), "token", responseObj.token);
                    }

                    if (responseObj.google_app_id != null) {
                        AppUtils.putString(getActivity(), "google_app_id", responseObj.google_app_id);
                    }
                    if (responseObj.google_banner_id != null) {
                        AppUtils.putString(getActivity(), "google_banner_id", responseObj.google_banner_id);
                    }
                    if (responseObj.google_interstitial_id != null) {
                        AppUtils.putString(getActivity(), "google_interstitial_id", responseObj.google_interstitial_id);
                    }
                    if (responseObj.google_native_id != null) {
                        AppUtils.putString(getActivity(), "google_native_id", responseObj.google_native_id);
                    }

                    if (responseObj.facebook_banner_id != null) {
                        AppUtils.putString(getActivity(), "facebook_banner_id", responseObj.facebook_banner_id);
                    }
                    if (responseObj.facebook_interstitial_id != null) {
                        AppUtils.putString(getActivity(), "facebook_interstitial_id", responseObj.facebook_interstitial_id);
                    }
                    if (responseObj.facebook_native_id != null) {
                        AppUtils.putString(getActivity(), "facebook_native_id", responseObj.facebook_native_id);
                    }
                    AppUtils.putInt(getActivity(), "interstitial_position", responseObj.interstitial_position);
                    AppUtils.putInt(getActivity(), "direct_position", responseObj.direct_position);
                    AppUtils.putInt(getActivity(), "rotate_position", responseObj.rotate_position);

                    if (responseObj.category_id != null) {
                        AppUtils.putString(getActivity(), "category_id", responseObj.category_id);
                    }
                    if (responseObj.meta_data != null) {
                        AppUtils.putString(getActivity(), "meta_data", responseObj.meta_data);
                    }
           		 	ErrorLogger.debug(TAG, "PHOTO_IDEAS:" + AppUtils.getInt(getActivity(), "photo_ideas", 0));
		
		            // INVISIBLE hides the button but keeps its space in the layout.
		            if (AppUtils.getInt(getActivity(), "photo_ideas", 0) != 0) {
           	            myIdeasButton.setVisibility(View.VISIBLE);
		            } else {
           	            myIdeasButton.setVisibility(View.INVISIBLE);
		            }
                }
                // The list is rebuilt on every call and keeps only apps that are neither this app
                // nor installed; for example, three listed apps with one installed leave two.
                moreAppDataList.clear();
                if (responseObj != null && responseObj.statuscode == 1 && responseObj.moreAppDatas != null && !responseObj.moreAppDatas.isEmpty()) {
                    String package_name = getActivity().getPackageName();
                    for (int i = 0; i < responseObj.moreAppDatas.size(); i++) {
                        if (!package_name.equals(responseObj.moreAppDatas.get(i).package_name)
                                && !AppUtils.isAppInstalled(getActivity(), responseObj.moreAppDatas.get(i).package_name))
                            moreAppDataList.add(responseObj.moreAppDatas.get(i));
                    }
                }

                // Shuffled so the order changes between calls. An empty list is still passed,
                // which clears the adapter.
                if (moreAppDataList.size() > 0) {
                    ErrorLogger.debug(TAG, "moreAppDatas:" + moreAppDataList.size());
                    Collections.shuffle(moreAppDataList);
                    Collections.shuffle(moreAppDataList);
                    moreAppsAdapter.setItems(moreAppDataList);
                } else {
                    moreAppsAdapter.setItems(moreAppDataList);
                }

                if (responseObj != null && responseObj.statuscode == 1) {
                    // The update dialog shows when update_app is 1 or 2 and the server's version
                    // code is higher than the installed one. Both runnables are removed first, so
                    // neither the splash step nor the rate-us dialog appears over it.
                    if ((responseObj.update_app == 1 || responseObj.update_app == 2) && (responseObj.current_version_code > AppUtils.getVersionCode(getActivity()))) {
                        handler.removeCallbacks(rateUsRunnable);
                        handler.removeCallbacks(splashRunnable);
                        dialogs.showUpdateDialog(getActivity(), responseObj.update_app, responseObj.update_url);
                    }
                }
            }
            // Runs whenever the network is up, including when the cache was empty.
            if (AppUtils.isNetworkAvailable(getActivity()))
                fetchToken();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Dismisses the dialog if it is showing, then cancels it and drops the reference, so a second
     * call does nothing.
     */
    private void dismissRateUsDialog() {
        try {
            if (rateUsDialog != null) {
                if (rateUsDialog.isShowing())
                    rateUsDialog.dismiss();

                rateUsDialog.cancel();
                rateUsDialog = null;
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Sets the counter to -1 like the dialog's rate button, so opening the store from here also
     * stops future prompts. Offline, an alert is shown instead.
     */
    public void onClickRateUs(View v) {

        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                dialogs.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_rate_us));
                AppUtils.putInt(getActivity(), "rateus_count", -1);
                PlayStoreHelper.openStorePage(getActivity());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Offline this shows the connection alert; otherwise it logs the event and hands sharing to
     * PlayStoreHelper.
     */
    public void onClickShareApp(View v) {

        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                dialogs.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_share_app));
                PlayStoreHelper.shareApp(getActivity());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Builds a plain-text email to the support address with a subject that names the app and the
     * Play Store as its source.
     */
    public void onClickFeedback(View v) {

        try {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                dialogs.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
            } else {
                Analytics.trackEvent(getActivity(), "Google Play Store", "Splash", getString(R.string.lbl_feedback));
                String subject = "Feedback for " + PlayStoreHelper.appNamePrefix + " " + getString(R.string.app_name) + " downloaded from ";
                subject += "Google Play Store";

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                PackageManager pm = getPackageManager();
                List<ResolveInfo> appsList = pm.queryIntentActivities(emailIntent, 0);
                // Prefer the Gmail client when one is installed
                ResolveInfo gmailInfo = null;
                // An activity whose package ends in .gm or whose name contains gmail is chosen,
                // and the last match wins. With no match the intent stays implicit and the system
                // resolves it.
                for (ResolveInfo app : appsList) {
                    if ((app.activityInfo.packageName.endsWith(".gm") || (app.activityInfo.name.toLowerCase().contains("gmail")))) {
                        gmailInfo = app;
                    }
                }
                if (gmailInfo != null) {
                    emailIntent.setClassName(gmailInfo.activityInfo.packageName, gmailInfo.activityInfo.name);
                }
                startActivityForResult(emailIntent, 0x6C);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The first press starts a 3000 ms window and shows a toast. A second press while
     * BackPressHelper still reports the exit as pending finishes the screen with RESULT_OK.
     */
    @Override
    public void onBackPressed() {

        if (BackPressHelper.isExitPending()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            BackPressHelper.startExitTimer(3000);
            Toast.makeText(getActivity(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the app data POST for the token that fetchAppData was called with.
     */
    private class AppDataCallback extends AsyncHttpResponseHandler {
        private String token = "";

        public AppDataCallback(String token) {
            this.token = token;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        /**
         * Decodes the body as UTF-8. A body with statuscode 1 replaces the cache and is parsed. A
         * body with any other status is ignored and the old cache is not applied. An empty body
         * falls back to the cache.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

            try {

                String responseString = new String(responseBytes, "UTF-8");
                if (responseString.length() > 0) {
                    ErrorLogger.debug(TAG, "UpdateAppData response:" + responseString);
                    Type ct = new TypeToken<ResponseApp>() {
                    }.getType();
                    ResponseApp responseObj = (new Gson()).fromJson(responseString, ct);
                    if (responseObj != null && responseObj.statuscode == 1) {
                        // The response time, which starts FcmTokenTask's one-hour reuse window, is
                        // stored only when a token was refreshed and passed in; otherwise the next
                        // launch fetches again.
                        if (tokenRefreshed && token != null && token.length() != 0) {
                            Log.e(TAG, "UpdateAppData try complete isrefreshedToken:" + tokenRefreshed);
                            AppUtils.putString(getApplicationContext(), "last_responce_update_date", "" + System.currentTimeMillis());
                        } else {
                            Log.e(TAG, "UpdateAppData not isrefreshedToken:" + tokenRefreshed);
                        }

                        AppUtils.putString(getActivity(), "last_responce_data", responseString);
                        parseAppResponse();
                    }
                } else {
                    if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0)
                        parseAppResponse();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        /**
         * Any failure falls back to the cached response when one exists.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            ErrorLogger.debug(TAG, "error:" + error.getMessage());
            if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0)
                parseAppResponse();
        }

    }

    /**
     * Gets the Firebase token on a background thread and stores it under TOKEN_KEY; onPostExecute
     * then picks between the cache and the network.
     */
    private class FcmTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
        	String registrationId=null;
	        try {
        		registrationId = FirebaseInstanceId.getInstance().getToken();

        		// A null or empty token returns null without setting tokenRefreshed.
        		if( registrationId == null || registrationId.length() == 0 ) {
			        return null;
		        }
		        ErrorLogger.debug(TAG, "Refreshed token received");
		        AppUtils.putString(getActivity(), AppConstants.TOKEN_KEY, registrationId);
		        tokenRefreshed = true;
		        return registrationId;
	        } catch (Exception e) {
				e.printStackTrace();
	        }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s == null) {
                ErrorLogger.debug(TAG, "RegID not find.");
            } else if (s.isEmpty() || s.equals("")) {
                ErrorLogger.debug(TAG, "RegID not find.");
            } else {
                ErrorLogger.debug(TAG, "RegID found.");
            }

            // After a failed first try the flag is set and splashRunnable is posted 2000 ms later.
            // That run skips ad setup and starts one more task, which finds the flag set and does
            // not post again, so at most two attempts are made. Both attempts go on to the cache
            // check below.
            if (!tokenRefreshed) {
                Log.e(TAG, "RegID not find.");
                tokenRefreshed = true;
                handler.removeCallbacks(splashRunnable);
                handler.postDelayed(splashRunnable, 2000);
            } else {
                Log.e(TAG, "RegID try complete find.");
            }

            String last_update = AppUtils.getString(getActivity(), "last_responce_update_date", "0");
            String current_update = "" + System.currentTimeMillis();

            // Compared below with 3600000, one hour counted in milliseconds. For example, a
            // response stored 20 minutes ago gives 1200000 and is reused.
            long diff_hour = AppUtils.getTimeDifference(last_update, current_update);
            ErrorLogger.debug(TAG, "last_update:" + last_update);
            ErrorLogger.debug(TAG, "current_update:" + current_update);
            ErrorLogger.debug(TAG, "hour_different:" + diff_hour);

            // Reuse the cached response for up to one hour
            if (diff_hour < (3600000) && diff_hour > 0) {
                // Inside the window an empty cache still triggers a fetch. A zero or negative
                // difference, like any larger one, also fetches with the stored token.
                if (AppUtils.getString(getActivity(), "last_responce_data", "").length() != 0)
                    parseAppResponse();
                else
                    fetchAppData(AppUtils.getString(getActivity(), AppConstants.TOKEN_KEY, ""));
            } else {
                fetchAppData(AppUtils.getString(getActivity(), AppConstants.TOKEN_KEY, ""));
            }
        }
    }

}
