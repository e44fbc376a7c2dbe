/*
 * Drives the home screen (SplashActivity) against a local AppServer whose data each test can
 * adjust through the callback given to AppRun.server. The tests check what start-up stores in
 * AppUtils preferences and how it fills the more-apps list and the ideas button. They also cover
 * the update dialogs, reuse of a cached response, the weekly cleanup, the double back-press exit,
 * the rate-us and offline dialogs, the interstitial count and serialization of the model classes.
 * Preferences written by one start-up are read by later screens in the same test, so the order of
 * steps inside a test matters.
 */
package com.vallenia.photomontage;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.modelsclass.Category;
import com.android.modelsclass.MoreAppData;
import com.android.modelsclass.ResponseApp;
import com.android.modelsclass.TattoosCategory;
import com.google.gson.Gson;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import photomontage.bikephotoeditor.bikephotoframe.R;
import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Set by tests that start a server and cleared where a test stops it early; null means there
     * is nothing to stop.
     */
    private AppServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Start-up counts as done once a response is stored under "last_responce_data" and the
     * more-apps list holds at least one app; the wait fails after 20 s.
     */
    private SplashActivity startAndLoad() throws Exception {
        SplashActivity activity = start();
        AppRun.waitFor(() -> AppUtils.getString(app, "last_responce_data", "").length() != 0
                && AppRun.moreAppsCount(activity) > 0, 20000);
        return activity;
    }

    private List<String> shownPackages(SplashActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_more_apps);
        // Measuring and laying out the list at a fixed 2000x300 makes the RecyclerView create
        // child views. Only children that fit in that area are read, each carrying its MoreAppData
        // as the tag.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 300);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            packages.add(((MoreAppData) list.getChildAt(i).getTag()).package_name);
        return packages;
    }

    @Test
    public void startUpFillsMoreAppsFromServerAndStoresSettings() throws Exception {
        server = AppRun.server(data -> { });
        SplashActivity activity = startAndLoad();
        List<String> packages = shownPackages(activity);
        // Two of the apps the server lists are shown, and the app's own package is left out.
        assertEquals(2, packages.size());
        assertFalse(packages.contains(AppRun.PACKAGE));
        // Start-up stores interstitial position 3 and meta data naming "sticker_online.png"; later
        // tests rely on both.
        assertEquals(3, AppUtils.getInt(app, "interstitial_position", 0));
        assertTrue(AppUtils.getString(app, "meta_data", "").contains("sticker_online.png"));
        assertFalse(AppUtils.getString(app, AppConstants.TOKEN_KEY, "").isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_my_ideas).getVisibility());
    }

    @Test
    public void ideasButtonHiddenWhenServerTurnsIdeasOff() throws Exception {
        server = AppRun.server(data -> data.addProperty("facebook_ad", 0));
        SplashActivity activity = startAndLoad();
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_my_ideas).getVisibility());
    }

    @Test
    public void newerServerVersionOpensUpdateDialogWithItsAddress() throws Exception {
        // The test expects a server version of 2 to count as newer, so the update dialog shows;
        // its positive button opens the address the server gives.
        server = AppRun.server(data -> data.addProperty("current_app_version", 2));
        SplashActivity activity = startAndLoad();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_update), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8790/files/update.html", open.getDataString());
    }

    @Test
    public void forcedUpdateCannotBePutOff() throws Exception {
        server = AppRun.server(data -> {
            data.addProperty("current_app_version", 2);
            // With update_mode 2, the negative button is GONE and back does not dismiss the
            // dialog.
            data.addProperty("update_mode", 2);
        });
        startAndLoad();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cachedResponseUsedWhenServerIsDown() throws Exception {
        server = AppRun.server(data -> { });
        startAndLoad();
        server.stop();
        server = null;
        // A stored date of "0" makes the cached response stale. With the server stopped, the list
        // must still show the two apps from the stored response.
        AppUtils.putString(app, "last_responce_update_date", "0");
        SplashActivity activity = start();
        AppRun.waitFor(() -> AppRun.moreAppsCount(activity) > 0, 20000);
        assertEquals(2, shownPackages(activity).size());
    }

    @Test
    public void cacheWithinAnHourOfAFetchIsUsedAndNotAfter() throws Exception {
        String cached = "{\"statuscode\":1,\"related\":[{\"app_name\":\"Cached\",\"package_name\":\"com.example.cached\"}]}";
        server = AppRun.server(data -> { });
        AppUtils.putString(app, "last_responce_data", cached);
        // Ten minutes is 600000 ms. The one-app cached response is used, and 3 s later the list
        // still holds just that app, so no server data replaced it.
        AppUtils.putString(app, "last_responce_update_date", "" + (System.currentTimeMillis() - 10 * 60 * 1000));
        SplashActivity recent = start();
        AppRun.waitFor(() -> AppRun.moreAppsCount(recent) > 0, 20000);
        AppRun.run(3000);
        assertEquals(1, AppRun.moreAppsCount(recent));

        AppUtils.putString(app, "last_responce_data", cached);
        // Two hours is 7200000 ms. Past the hour, the server's response replaces the cache and the
        // list grows to two apps.
        AppUtils.putString(app, "last_responce_update_date", "" + (System.currentTimeMillis() - 2 * 3600 * 1000));
        SplashActivity old = start();
        AppRun.waitFor(() -> AppRun.moreAppsCount(old) == 2, 20000);
    }

    @Test
    public void unknownPackageKeepsStoredSettings() throws Exception {
        AppUtils.putInt(app, "interstitial_position", 7);
        // This server's data has an empty "apps" object, so it has no entry for the app's package.
        server = unknownPackageServer();
        SplashActivity activity = start();
        AppRun.run(5000);
        // The stored interstitial position 7 survives, and the list stays empty after 5 s.
        assertEquals(7, AppUtils.getInt(app, "interstitial_position", 0));
        assertEquals(0, AppRun.moreAppsCount(activity));
    }

    @Test
    public void weeklyRefreshRunsAfterEightDaysAndNotAfterOne() throws Exception {
        File cached = new File(app.getCacheDir(), "old.tmp");
        String today = AppUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy");
        String yesterday = AppUtils.formatDate(System.currentTimeMillis() - 24 * 3600 * 1000L, "dd-MM-yyyy");
        // Dates are stored as "dd-MM-yyyy" text. A last update one day old leaves the cache file
        // and the stored date alone. One eight days old (691200000 ms back) deletes the file and
        // stores today's date.
        AppUtils.putString(app, "last_user_update", yesterday);
        assertTrue(cached.createNewFile());
        start();
        assertTrue(cached.exists());
        assertEquals(yesterday, AppUtils.getString(app, "last_user_update", ""));

        AppUtils.putString(app, "last_user_update", AppUtils.formatDate(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L, "dd-MM-yyyy"));
        start();
        assertFalse(cached.exists());
        assertEquals(today, AppUtils.getString(app, "last_user_update", ""));
    }

    @Test
    public void secondBackPressWithinThreeSecondsCloses() throws Exception {
        SplashActivity activity = start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // More than three seconds have passed, so this press counts as a first press again; the
        // next one, 1 s later, closes the screen.
        AppRun.run(3100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AppRun.run(1000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateUsDialogOnTheFifthLaunchAndRateOpensTheStore() throws Exception {
        server = AppRun.server(data -> { });
        // A stored count of 4 makes this the launch that shows the rate-us dialog within 3.5 s.
        // Rating stores -1 as the count and starts the store page from the application context.
        AppUtils.putInt(app, "rateus_count", 4);
        SplashActivity activity = start();
        AppRun.run(3500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        assertEquals(-1, AppUtils.getInt(app, "rateus_count", 0));
        assertEquals("market://details?id=" + AppRun.PACKAGE, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreAppTapOpensItsStorePage() throws Exception {
        server = AppRun.server(data -> { });
        SplashActivity activity = startAndLoad();
        RecyclerView list = activity.findViewById(R.id.list_more_apps);
        // Called only for its layout, so the list has child views to click.
        shownPackages(activity);
        View item = list.getChildAt(0);
        item.performClick();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + ((MoreAppData) item.getTag()).package_name, open.getDataString());
    }

    @Test
    public void offlineAlertOffersNetworkSettingsAndTheReturnRetriesStartUp() throws Exception {
        // With no active network, tapping rate-us shows the offline alert. Its positive button
        // starts the wireless settings for a result, with request code 0xDE.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity activity = start();
        activity.onClickRateUs(null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());
        assertEquals(0xDE, settings.requestCode);
    }

    @Test
    public void settingsStoredAtStartUpReachTheEditor() throws Exception {
        server = AppRun.server(data -> { });
        startAndLoad();
        File picture = AppRun.picture(new File(app.getFilesDir(), "crop.png"), 40, 30, android.graphics.Color.RED);
        MainActivity editor = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("cropp_path", picture.getAbsolutePath())).setup().get();
        RecyclerView stickers = editor.findViewById(R.id.list_sticker);
        // The editor is expected to list four stickers, read from the settings that start-up
        // stored.
        assertEquals(4, stickers.getAdapter().getItemCount());
    }

    @Test
    public void everyThirdUserActionShowsTheInterstitial() throws Exception {
        server = AppRun.server(data -> { });
        SplashActivity activity = startAndLoad();
        // The server's interstitial position is 3, so two actions log nothing under the tag
        // checked here and the third logs the interstitial.
        activity.loadAds();
        org.robolectric.shadows.ShadowLog.clear();
        activity.registerUserAction();
        activity.registerUserAction();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("AdsStandIn").isEmpty());
        activity.registerUserAction();
        assertEquals("interstitial test-interstitial", org.robolectric.shadows.ShadowLog.getLogsForTag("AdsStandIn").get(0).msg);
    }

    @Test
    public void responsesSerializeWithTheirLists() throws Exception {
        Gson gson = new Gson();
        // ObjectOutputStream throws NotSerializableException when any reachable object is not
        // Serializable, including the list elements Gson filled. The test passes when all three
        // writes finish.
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(gson.fromJson("{\"related\":[{\"package_name\":\"com.example.a\"}]}", ResponseApp.class));
        out.writeObject(gson.fromJson("{\"tattoos_effects\":[{\"frame_mode\":\"DST_IN\"}]}", TattoosCategory.class));
        out.writeObject(gson.fromJson("{\"data\":[{\"name\":\"idea.png\"}]}", Category.class));
    }

    private AppServer unknownPackageServer() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("server").toFile();
        java.nio.file.Files.write(new File(dir, "data.json").toPath(), "{\"apps\":{},\"ideas\":[]}".getBytes());
        AppServer unknown = new AppServer(8790, dir);
        unknown.start();
        return unknown;
    }
}
