/*
 * Follows a picture from the home screen into the editor: from the gallery by file uri or content
 * uri, or from the camera, through the crop screen to the photo MainActivity shows. The test feeds
 * each chain of started intents by hand. The pick or capture result goes to SplashActivity, the
 * crop intent to CropImageActivity, its result back to SplashActivity, and the editor intent to
 * MainActivity. A shadow of MediaScannerConnection answers scans. Missing or unreadable picks must
 * end in the missing-picture message with no next screen.
 */
package com.vallenia.photomontage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.isseiaoki.simplecropview.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config puts the DeviceMediaScanner shadow in place of the platform scanner for every test in
 * this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoInTest.DeviceMediaScanner.class)
public class PhotoInTest {

    /**
     * The device's media scanner: it indexes the file and answers with its uri, or with null for
     * a file in the app's private folders, which it can't read.
     */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Without a callback, nothing is answered. The folder check is a plain prefix test on
            // the path text.
            if (callback != null)
                for (String path : paths) {
                    boolean hidden = path.startsWith(context.getFilesDir().getPath()) || path.startsWith(context.getCacheDir().getPath());
                    callback.onScanCompleted(path, hidden ? null : Uri.fromFile(new File(path)));
                }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private SplashActivity splash;

    @Before
    public void startHome() throws Exception {
        AppRun.forgetFileProviderRoots();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Returns the intent the home screen starts after receiving the pick, or null when it starts
     * none.
     */
    private Intent pickFromGallery(Uri picked) {
        splash.findViewById(R.id.img_gallery).performClick();
        Intent pick = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(splash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return shadowOf(splash).getNextStartedActivity();
    }

    private CropImageActivity openCrop(Intent crop) throws Exception {
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Gives the crop screen 100 ms to load its picture before the test touches it.
        AppRun.run(100);
        return activity;
    }

    /**
     * Taps Done on the crop screen, hands its result to the home screen and opens the editor it
     * starts; returns the editor's photo.
     */
    private Bitmap cropAndEdit(Intent crop, CropImageActivity activity) throws Exception {
        activity.findViewById(R.id.img_crop_done).performClick();
        // The test waits up to 10 s for the crop screen to be finishing before reading its result
        // code.
        AppRun.waitFor(activity::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(splash).receiveResult(crop, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Intent edit = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, edit).setup().get();
        ImageView photo = main.findViewById(R.id.img_main_fg);
        // The photo is read only once the editor has put a BitmapDrawable in its view; the wait
        // ends after 10 s.
        AppRun.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 10000);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    @Test
    public void galleryPictureReachesTheEditorAsItsPhoto() throws Exception {
        // The external files folder lies outside the files and cache folders, so the scanner
        // shadow answers with a uri.
        File picture = AppRun.picture(new File(app.getExternalFilesDir(null), "pick.png"), 400, 300, Color.RED);
        Intent crop = pickFromGallery(Uri.fromFile(picture));
        // The crop intent carries the picked file's absolute path rather than the uri.
        assertEquals(picture.getAbsolutePath(), crop.getStringExtra("image_uri"));
        // With no drag, the whole picture reaches the editor: 400x300 and red at the centre.
        Bitmap photo = cropAndEdit(crop, openCrop(crop));
        assertEquals(400, photo.getWidth());
        assertEquals(300, photo.getHeight());
        assertEquals(Color.RED, photo.getPixel(200, 150));
    }

    @Test
    public void contentUriPickWithoutAPathReachesTheEditor() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the 40x30 yellow PNG for this uri, with no file path behind
        // it.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent crop = pickFromGallery(uri);
        CropImageActivity activity = openCrop(crop);
        assertNotNull(((CropImageView) activity.findViewById(R.id.cropImageView)).getCroppedBitmap());
        Bitmap photo = cropAndEdit(crop, activity);
        assertEquals(40, photo.getWidth());
        assertEquals(Color.YELLOW, photo.getPixel(20, 15));
    }

    @Test
    public void cameraPictureReachesTheEditor() throws Exception {
        splash.findViewById(R.id.img_camera).performClick();
        Intent camera = shadowOf(splash).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AppRun.PACKAGE + ".provider", output.getAuthority());
        // Writes a blue 400x300 picture to the home screen's capturedImageFile, as a camera would,
        // then returns OK with no data.
        AppRun.picture(splash.capturedImageFile, 400, 300, Color.BLUE);
        shadowOf(splash).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(splash).getNextStartedActivity();
        Bitmap photo = cropAndEdit(crop, openCrop(crop));
        assertEquals(400, photo.getWidth());
        assertEquals(Color.BLUE, photo.getPixel(10, 10));
    }

    @Test
    public void dragFrameInCropsThatPartAndRotateTurnsThePicture() throws Exception {
        // The left half, x 0 to 199, is green; the right half, x 200 to 399, is blue.
        Bitmap halves = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.GREEN);
        for (int x = 200; x < 400; x++)
            for (int y = 0; y < 300; y++)
                halves.setPixel(x, y, Color.BLUE);
        File picture = new File(app.getExternalFilesDir(null), "pick.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent crop = pickFromGallery(Uri.fromFile(picture));
        CropImageActivity activity = openCrop(crop);
        CropImageView view = activity.findViewById(R.id.cropImageView);
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Fit-centre placement. For example, with an 800x900 content area the scale is min(2, 3) =
        // 2, the picture spans 800x600, and top is the top padding plus (900 - 600) / 2 = 150.
        float scale = Math.min(width / 400f, height / 300f);
        float left = view.getPaddingLeft() + (width - 400 * scale) / 2, top = view.getPaddingTop() + (height - 300 * scale) / 2;
        long now = SystemClock.uptimeMillis();
        // Drags the frame's top-left corner from picture point (0, 0) to (100, 100), leaving a
        // 300x200 frame.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + 100 * scale, top + 100 * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + 100 * scale, top + 100 * scale, 0));
        Bitmap framed = view.getCroppedBitmap();
        assertEquals(300, framed.getWidth());
        assertEquals(200, framed.getHeight());

        // After rotating, the test expects the whole picture turned to 300x400 rather than the
        // 300x200 frame. Clockwise turns the green left half to the top, so (150, 50) is green and
        // (150, 350) is blue.
        activity.findViewById(R.id.img_rotate_clockwise).performClick();
        Bitmap photo = cropAndEdit(crop, activity);
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        assertEquals(Color.GREEN, photo.getPixel(150, 50));
        assertEquals(Color.BLUE, photo.getPixel(150, 350));
    }

    @Test
    public void pickedFileThatIsGoneShowsTheMessage() throws Exception {
        // The file was never written, so the pick starts no crop screen and the missing-picture
        // message shows.
        Intent next = pickFromGallery(Uri.fromFile(new File(app.getExternalFilesDir(null), "gone.png")));
        assertEquals(null, next);
        assertMissingPictureMessage();
    }

    @Test
    public void unreadablePickAfterACameraPictureShowsTheMessage() throws Exception {
        splash.findViewById(R.id.img_camera).performClick();
        Intent camera = shadowOf(splash).getNextStartedActivity();
        // A camera picture succeeds first, and the crop intent it starts is consumed here. The
        // later failing pick must still start nothing rather than reuse the camera file.
        AppRun.picture(splash.capturedImageFile, 40, 30, Color.BLUE);
        shadowOf(splash).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        // No stream is registered for this content uri, so it cannot be read.
        assertEquals(null, pickFromGallery(Uri.parse("content://media/external/images/media/8")));
        assertMissingPictureMessage();
    }

    private void assertMissingPictureMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(splash.getString(R.string.Picture_not_exist_in_memory_card),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
