/*
 * Covers the saved-pictures grid (MyGallaryActivity) and the share screen it opens. Setup saves
 * the same 60x40 green picture twice through AppUtils.saveBitmap, once as PNG and once as JPEG,
 * and keeps the returned paths. Tests open the grid or build ShareImageActivity directly with an
 * "image_uri" extra. They pass the share screen's result back to the grid by hand, since
 * Robolectric does not deliver it.
 */
package com.vallenia.photomontage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.vallenia.photomontage.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths returned by saveBitmap for the PNG and the JPEG copy.
     */
    private String first, second;

    @Before
    public void saveTwoPictures() throws Exception {
        AppRun.forgetFileProviderRoots();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // Saved at quality 100 and 90; the grid test expects both files to be listed whatever
        // their format.
        first = AppUtils.saveBitmap(app, bitmap, "first", 100, "png");
        second = AppUtils.saveBitmap(app, bitmap, "second", 90, "jpg");
    }

    private MyGallaryActivity openGrid() throws Exception {
        MyGallaryActivity grid = Robolectric.buildActivity(MyGallaryActivity.class).setup().get();
        // Lets the grid's loading run for 100 ms before its adapter is read.
        AppRun.run(100);
        return grid;
    }

    private int shown(MyGallaryActivity grid) {
        return ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    @Test
    public void withoutStoragePermissionTheGridIsEmpty() throws Exception {
        // Without storage permission, the grid lists neither saved picture.
        assertEquals(0, shown(openGrid()));
    }

    @Test
    public void gridShowsSavedPicturesAndDeleteRemovesOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        MyGallaryActivity grid = openGrid();
        assertEquals(2, shown(grid));
        GridView view = grid.findViewById(R.id.gridview);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        Intent open = shadowOf(grid).getNextStartedActivity();
        String path = open.getStringExtra("image_uri");
        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, open).setup().get();

        share.findViewById(R.id.img_share_delete).performClick();
        assertFalse(new File(path).exists());
        // The share screen's result reaches the grid only through this call; after it, the grid
        // lists one picture.
        shadowOf(grid).receiveResult(open, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        AppRun.run(100);
        assertEquals(1, shown(grid));
    }

    private ShareImageActivity share(String path) {
        Intent intent = new Intent(app, ShareImageActivity.class).putExtra("image_uri", path);
        return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
    }

    @Test
    public void shareSendsThePictureToAnInstalledApp() {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(chat);
        ShareImageActivity screen = share(first);
        screen.findViewById(R.id.img_share_whats_app).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The share goes through startActivityForResult with request code 108. The intent must not
        // carry FLAG_ACTIVITY_NEW_TASK, which would make the platform report a cancelled result at
        // once instead of waiting for the target app.
        assertEquals(108, started.requestCode);
        Intent send = started.intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(0, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture travels as a content uri from the app's provider, whose authority is the
        // package name plus ".provider", rather than as a file path.
        assertEquals(AppRun.PACKAGE + ".provider", picture.getAuthority());
        // A dialog stays up while the share is out and closes when the OK result comes back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).receiveResult(send, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteLeavesPicturesOutsideTheAppsFolder() throws Exception {
        // A picture in the private files folder is not one of the app's saved pictures, so delete
        // keeps it and the screen stays open.
        File other = AppRun.picture(new File(app.getFilesDir(), "other.png"), 10, 10, Color.RED);
        ShareImageActivity screen = share(other.getAbsolutePath());
        screen.findViewById(R.id.img_share_delete).performClick();
        assertTrue(other.exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void shareToAMissingAppShowsTheInstallMessage() {
        // The target app of this button is not installed, so the install message shows instead of
        // a share.
        ShareImageActivity screen = share(second);
        screen.findViewById(R.id.img_share_facebook).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.install_application_first),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void homeClosesTheShareScreenAndTheGrid() throws Exception {
        MyGallaryActivity grid = openGrid();
        Intent open = new Intent(app, ShareImageActivity.class).putExtra("image_uri", first);
        // The grid starts the share screen for a result with code 666. A separate share screen
        // built with the same extra returns OK from home, and that result must finish the grid
        // too.
        grid.startActivityForResult(open, 666);
        ShareImageActivity screen = share(first);
        screen.findViewById(R.id.img_home).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivity(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(true, grid.isFinishing());
    }
}
