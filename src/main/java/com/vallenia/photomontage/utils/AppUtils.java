package com.vallenia.photomontage.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.vallenia.photomontage.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Static helpers shared by the screens: the one preference store, network state, dates, files in
 * the app's pictures folder and bitmaps.
 */
public class AppUtils {

    /**
     * Every getter and setter below goes through this one private store, so a key written to a
     * store with another name is not found here.
     */
    private static final String PREFS = "app_prefs";
    private static final String FOLDER = "Bike Photo Editor";
    private static final Random random = new Random();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply saves to disk in the background, but the next read in this process already sees
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String formatDate(long millis, String pattern) {
        // A new formatter on each call, because SimpleDateFormat keeps parsing state and is not
        // shared between threads. Locale.US keeps digits and month names the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(millis);
    }

    /**
     * Returns the text unchanged when it does not match the "from" pattern.
     */
    public static String convertDate(String text, String from, String to) {
        try {
            return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(text));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return text;
        }
    }

    /**
     * Whole days from the first yyyy-MM-dd date to the second, 0 when either cannot be read.
     */
    public static int getDayDifference(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long diff = format.parse(to).getTime() - format.parse(from).getTime();
            // Rounding rather than truncating absorbs a clock change. A 23-hour day gives 0.96,
            // which rounds to 1. The result is negative when "to" comes before "from".
            return (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return 0;
        }
    }

    /**
     * Milliseconds from the first time to the second, both given as millisecond text; 0 when
     * either cannot be read.
     */
    public static long getTimeDifference(String from, String to) {
        try {
            // Both texts must be whole numbers. For example, "1500" to "4000" gives 2500, and a
            // later "from" gives a negative result.
            return Long.parseLong(to) - Long.parseLong(from);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return 0;
        }
    }

    public static long getTimeAfterDays(int days) {
        return System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
    }

    public static int randomInt(int min, int max) {
        // Both bounds are inclusive, so randomInt(1, 3) returns 1, 2 or 3. max must be at least
        // min, or nextInt throws.
        return min + random.nextInt(max - min + 1);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ErrorLogger.logException(ex);
            return 0;
        }
    }

    public static String getUserId(Context context) {
        // The id is made on the first call and then kept, so it stays the same until the app's
        // data is cleared.
        String id = getString(context, "user_id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            putString(context, "user_id", id);
        }
        return id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any failure, not only an unknown package name, counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void setupRequester(Context context, AsyncHttpClient client, boolean logging) {
        // A stored USER_AGENT preference takes precedence over the system's http.agent.
        client.setUserAgent(getString(context, "USER_AGENT", System.getProperty("http.agent")));
        client.setLoggingEnabled(logging);
    }

    public static void setDebug(boolean enabled, Context context) {
        ErrorLogger.setEnabled(enabled);
    }

    public static void setNotificationsEnabled(boolean enabled, Context context) {
        putBoolean(context, "send_push", enabled);
    }

    public static void scanFile(Context context, File file) {
        ((MyApplication) context.getApplicationContext()).refreshGalleryLight(file);
    }

    public static Context getDialogContext(Context context) {
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    private static File getPicturesFolder() {
        // The result of mkdirs is ignored, so a folder that cannot be made shows up only when a
        // file in it is written.
        File folder = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static File createImageFile() {
        // The name depends only on the current millisecond, so two calls within the same
        // millisecond give the same file.
        return new File(getPicturesFolder(), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static Bitmap captureView(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap in the app's pictures folder as name.png or name.jpg and returns its path,
     * or null when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) {
        boolean png = "png".equalsIgnoreCase(format);
        // Any format other than "png", including null, is saved as JPEG.
        File file = new File(getPicturesFolder(), name + (png ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
        // The gallery is told only after try-with-resources has closed the stream, so it sees the
        // whole file.
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * The pictures in the app's folder, newest first.
     */
    public static ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = getPicturesFolder().listFiles();
        if (files != null) {
            // Comparing b to a puts the newest modification time first.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                // The extension check ignores case, so .JPG counts, but .jpeg does not.
                if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg")))
                    paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Only pictures in the app's own folder may be deleted.
     */
    public static boolean canDelete(Context context, String path) {
        File file = new File(path);
        // File.equals compares path text. Only a direct child of the folder, spelt the same way,
        // may be deleted.
        return file.isFile() && getPicturesFolder().equals(file.getParentFile());
    }

    public static void deleteFile(Context context, File file) {
        // The gallery is refreshed only when the file was actually removed.
        if (file.delete())
            ((MyApplication) context.getApplicationContext()).refreshGallery(file);
    }

    public static Bitmap createColorBitmap(int color) {
        // The size is fixed at 100×100 whatever the colour is used for.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
