/*
 * Launches the app once under Robolectric and records what its first screen shows. start() keeps
 * the local server up for the whole run and stops it in a finally block, so it is stopped even
 * when resolving, waiting or saving throws. The activity is not named in code: it is the first one
 * the package manager returns for MAIN/LAUNCHER in the app's own package, built and taken through
 * setup with that same launcher intent. Only once AppRun reports a positive more-apps count is the
 * decor view drawn to a PNG and its tree dumped by the recursive print.
 */
package com.vallenia.photomontage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

/**
 * The start command (see README): runs the app's server from stubs/, starts the app from its
 * manifest as Android does, waits for its start-up work, saves a picture of the screen under
 * target/ and prints the visible views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer(8790, new File("stubs/server"));
        server.start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // An empty result makes get(0) throw IndexOutOfBoundsException, so the run fails
            // before any activity is built.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            AppRun.waitFor(() -> AppRun.moreAppsCount(activity) > 0, 20000);
            View root = activity.getWindow().getDecorView();
            // At mdpi one dp is one pixel, so the w360dp-h640dp qualifier gives a 360 by 640 px
            // screen; a decor view with zero width or height would make createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file.getAbsolutePath());
            print(root, "");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are left out together with all of their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // getResourceEntryName throws Resources.NotFoundException for an id with no resource
        // entry, such as one made at runtime.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
