package com.vallenia.photomontage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import photomontage.bikephotoeditor.bikephotoframe.R;
import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the app's server on the port the app's setting names, pictures to pick, and a
 * main-looper loop while the app's background work (tasks, HTTP, image loading) finishes.
 */
public class AppRun {

    public static final String PACKAGE = "photomontage.bikephotoeditor.bikephotoframe";

    /**
     * Starts the server from stubs/server, with this app's entry in its data changed by edit.
     */
    public static AppServer server(Consumer<JsonObject> edit) throws Exception {
        // Each server gets its own folder, so an edit never changes the stub data.json.
        File dir = Files.createTempDirectory("server").toFile();
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The stub data must hold apps.<PACKAGE>. Otherwise getAsJsonObject returns null and edit
        // receives null.
        edit.accept(data.getAsJsonObject("apps").getAsJsonObject(PACKAGE));
        Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The stub files are linked rather than copied, so the file system must allow symbolic
        // links.
        Files.createSymbolicLink(new File(dir, "files").toPath(), new File("stubs/server/files").getAbsoluteFile().toPath());
        // The port is fixed, so only one of these servers can run at a time.
        AppServer server = new AppServer(8790, dir);
        server.start();
        return server;
    }

    public static void waitFor(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            // The condition is checked before the clock, so a condition that is already true
            // returns at once.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            // Each round advances the paused main looper by 100 ms. The short real sleep lets
            // background threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app run for the given time of its own clock.
     */
    public static void run(long millis) throws InterruptedException {
        // The time is rounded up to whole 100 ms steps, so run(150) advances 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public static int moreAppsCount(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_more_apps);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Each test gets a new storage folder, while FileProvider keeps the folders it first read
     * for the whole process: forget them.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // Reaches a private field by name. A support library that renames it fails here with
        // NoSuchFieldException.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    public static File picture(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Makes the parent folders, so a picture can be written under any new path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
