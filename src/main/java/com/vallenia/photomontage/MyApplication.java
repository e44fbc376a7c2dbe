/*
 * Holds app-wide state and services for the process. On start it runs setup, stores a user-agent
 * string built from the system agent and the package version, and configures the shared
 * ImageLoader. Activities hand it the current image list and a chosen position, which it keeps in
 * fields; setting the list also stores one randomly picked entry as JSON in preferences. It wraps
 * media-scanner calls that register or drop a saved file in the gallery, and forwards analytics
 * events to Firebase once initAnalytics has created the instance; before that, logEvent and
 * logViewItem record nothing.
 */
package com.vallenia.photomontage;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.modelsclass.ImageData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.vallenia.photomontage.setup.AppSetup;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Debug log tag taken from the runtime class, so a subclass would log under its own simple
     * name.
     */
    private String logTag = this.getClass().getSimpleName();
    /**
     * setImages replaces this with a copy of the given list, but getImages hands out this same
     * instance, so a caller that edits the returned list edits the app's copy.
     */
    private ArrayList<ImageData> images = new ArrayList<>();
    /**
     * Index chosen by callers; nothing here checks it against the size of images.
     */
    private int position = 0;
    /**
     * Stays null until initAnalytics succeeds; logEvent and logViewItem check for null and skip
     * the event.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // These two calls sit outside any try, so an exception from either ends onCreate before
        // the user agent is stored and before the image loader is configured.
        AppSetup.init(getApplicationContext());
        AppUtils.setDebug(true, getApplicationContext());
        try {
            // The package info is looked up twice, once for versionCode and once for versionName;
            // for example, code 7 and name "2.0" give the suffix "(7;2.0)".
            String ua = "(" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ";" + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
            // The suffix is appended with no separator; if the http.agent property is unset, Java
            // string concatenation makes the result start with "null".
            String user_agent = System.getProperty("http.agent") + ua;
            AppUtils.putString(getApplicationContext(), "USER_AGENT", user_agent);
        } catch (PackageManager.NameNotFoundException ex) {
            ErrorLogger.logException(ex);
        }
        // Runs after AppSetup.init so the image loader is configured before any activity asks
        // ImageLoader for it.
        initImageLoader();
    }

    /**
     * Any failure here is only logged, which leaves ImageLoader uninitialised; activities still
     * call ImageLoader.getInstance() and use it.
     */
    public void initImageLoader() {
        try {

            // Passing true to getCacheDirectory prefers external storage when it is allowed;
            // the path is logged so it can be checked on the device.
            File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
            ErrorLogger.debug(logTag, "cacheDir:" + cacheDir.getAbsolutePath());

            // Defaults for every display call: keep decoded bitmaps in memory and files on disk,
            // honour EXIF orientation, decode to 32-bit ARGB_8888, and scale with
            // ImageScaleType.EXACTLY.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // Three loader threads; disk cache files are named by the MD5 of the image URI, and
            // the cache in cacheDir has no size limit.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPoolSize(3)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();

            // Configures the process-wide singleton; a later init on an already initialised
            // ImageLoader does not replace this configuration unless destroy() is called first.
            ImageLoader.getInstance().init(config);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }



    /**
     * Scans the file into the media store. On callback, when the file is gone, it deletes the
     * returned content URI; it then broadcasts a rescan of that same URI. The scan callback
     * arrives on a scanner thread, not the main thread.
     */
    public void refreshGallery(File file) {
        try {
            // A null mime-type array leaves the scanner to work out the type from the file itself.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[] {file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            ErrorLogger.debug(logTag,"Gallery Refreshed Successfully");
                            try {
                                if (path != null){
                                    ErrorLogger.debug(logTag,"Gallery Refreshed path:" + path);
                                }

                                if (uri != null){
                                    ErrorLogger.debug(logTag,"Gallery Refreshed uri:" + uri);
                                    try {
                                        // Only a deleted file's row is removed, before the rescan
                                        // broadcast; a file that is still there keeps its entry.
                                        if (!file.exists())
                                            getApplicationContext().getContentResolver().delete(uri, null, null);
                                        // From KitKat on, the scan-file broadcast carries the
                                        // content URI the scanner returned; older versions send
                                        // MEDIA_MOUNTED with that URI. Each broadcast has its own
                                        // try, so a failure only prints a stack trace and does not
                                        // reach the outer handlers.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            try {
                                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                mediaScanIntent.setData(uri);
                                                getApplicationContext().sendBroadcast(mediaScanIntent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,uri));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.logException(e);
                                    }
                                }
                            } catch (Exception ex){
                                ErrorLogger.logException(ex);
                            }
                        }
                    });

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Runs the same scan as refreshGallery, but its callback only logs: no row is deleted and no
     * broadcast is sent, even when the file no longer exists.
     */
    public void refreshGalleryLight(File file) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[] {file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            ErrorLogger.debug(logTag,"Gallery Refreshed Successfully");
                            try {
                                if (uri != null){
                                    ErrorLogger.debug(logTag,"Gallery Refreshed uri:" + uri);
                                }
                                if (path != null){
                                    ErrorLogger.debug(logTag,"Gallery Refreshed path:" + path);
                                }
                            } catch (Exception ex){
                                ErrorLogger.logException(ex);
                            }
                        }
                    });

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void setImages(ArrayList<ImageData> data){
        // The copy is made before the try, so a null list throws out of this method instead of
        // being logged.
        images = new ArrayList<>(data);
        try {
            // At least two entries are needed; with zero or one, nothing is written and any
            // earlier APP_NOTIFY_DATA value stays as it was.
            if (data.size() > 1) {
                // Bounds passed to randomInt are 0 and size - 1; for five entries that is 0 and 4,
                // the full index range of the list.
                ImageData category = data.get(AppUtils.randomInt(0, data.size() - 1));
                String categoryJson = new Gson().toJson(category);
                ErrorLogger.debug(logTag, "Category::" + categoryJson);
                // The chosen entry is kept as Gson JSON under APP_NOTIFY_DATA for other code to
                // read back.
                AppUtils.putString(getApplicationContext(), "APP_NOTIFY_DATA", "" + categoryJson);
            }
        } catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    public ArrayList<ImageData> getImages(){
        return images;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public int getPosition(){
        return this.position;
    }

    /**
     * Must run before any event is recorded; onCreate does not call it, so callers elsewhere
     * decide when analytics starts.
     */
    @TargetApi(14)
    public void initAnalytics() {
        try {
            analytics = FirebaseAnalytics.getInstance(this);
            analytics.setAnalyticsCollectionEnabled(true);
            // A session counts after 10 s (10000 ms) of activity and ends after 30 minutes
            // (1800000 ms) without activity.
            analytics.setMinimumSessionDuration(10000);
            analytics.setSessionTimeoutDuration(1800000);
            // The user id comes from AppUtils.getUserId, so events from this device share that id.
            analytics.setUserId(AppUtils.getUserId(getApplicationContext()));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reports only whether the Play services package is installed, by asking PackageManager for
     * its info; a missing package gives false. The result is also written to the debug log.
     */
    private boolean isPlayServicesAvailable() {
        boolean status = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            status = false;
        }
        ErrorLogger.debug("checkPlayServices","app_installed:" + status);
        return status;
    }

    public void logEvent(final String category, final String action, final String label) {
        try {
            // Ad actions, matched without regard to case, get a shuffled layout: the label goes
            // into category, the category into value, the device model into label, and the Play
            // services state is appended to the action. For example, ("Ads", "admob", "Home")
            // sends category "Home" and action "admob:Google Play Service Available". A null
            // action throws here, is logged, and no event is sent.
            if (action.equalsIgnoreCase("Direct Ad Admob") ||
                    action.equalsIgnoreCase("Direct Ad Facebook") ||
                    action.equalsIgnoreCase("Admob") ||
                    action.equalsIgnoreCase("Facebook") ||
                    action.equalsIgnoreCase("Start App")) {

                // Used as is when reading screen_information throws; the successful read drops the
                // space after the colon and appends the stored screen text.
                String model = Build.MANUFACTURER + ": " + Build.MODEL;
                try {
                    model = Build.MANUFACTURER + ":" + Build.MODEL + AppUtils.getString(getApplicationContext(), "screen_information", "");
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                String play_service = isPlayServicesAvailable() ? "Google Play Service Available" : "Google Play Service Not Available";
                Bundle params = new Bundle();
                params.putString("category", label);
                params.putString("action", action + ":" + play_service);
                params.putString("label", model);
                params.putString("value", category);

                if (analytics != null) {
                    // Both branches use the same event name, ga_event, so reports tell them apart
                    // only by their parameters.
                    analytics.logEvent("ga_event", params);
                }
            } else {
                // Any other action keeps category, action and label in their own keys and sends no
                // value.
                Bundle params = new Bundle();
                params.putString("category", category);
                params.putString("action", action);
                params.putString("label", label);
                if (analytics != null) {
                    analytics.logEvent("ga_event", params);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Sends a view_item event with the given name; until initAnalytics has run, nothing is sent.
     */
    public void logViewItem(final String itemName) {
        try {
            Bundle params = new Bundle();
            params.putString("item_name", itemName);
            if (analytics != null) {
                analytics.logEvent("view_item", params);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

}
