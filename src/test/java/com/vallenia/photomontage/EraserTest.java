/*
 * Checks the erase round trip between the editor and the eraser screen. Setup loads a plain red
 * 400x300 picture into the editor and keeps the intent its eraser button starts. Each test builds
 * the eraser from that intent and hands its result back to the editor by hand. After a stroke, the
 * editor's photo must show a transparent band; after back, it must keep the very same drawable.
 */
package com.vallenia.photomontage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserTest {

    private MainActivity editor;
    private ImageView photo;
    private Intent erase;

    @Before
    public void openEraserFromEditor() throws Exception {
        File picture = AppRun.picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crop.png"), 400, 300, Color.RED);
        editor = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("cropp_path", picture.getAbsolutePath())).setup().get();
        photo = editor.findViewById(R.id.img_main_fg);
        // The eraser button is clicked only after the editor has put a bitmap in its photo view;
        // the wait gives up after 10 s.
        AppRun.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 10000);
        editor.findViewById(R.id.img_add_eraser).performClick();
        // Robolectric does not launch the started activity, so the intent is kept and each test
        // builds the eraser from it.
        erase = shadowOf(editor).getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), erase.getComponent().getClassName());
    }

    @Test
    public void strokeErasesToTransparentAndTheEditorShowsIt() throws Exception {
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, erase).setup().get();
        View view = eraser.findViewById(R.id.erase_view);
        // Makes one horizontal stroke along the middle row of the view, from its left edge to its
        // right edge; all three events share one timestamp.
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, view.getWidth(), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
        eraser.findViewById(R.id.img_erase_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());
        Intent result = shadowOf(eraser).getResultIntent();
        Bitmap erased = BitmapFactory.decodeFile(result.getStringExtra("erase_path"));
        // The saved file keeps the source size. The centre pixel lies on the stroke and is fully
        // transparent, while (200, 10), near the top edge, is still opaque red.
        assertEquals(400, erased.getWidth());
        assertEquals(300, erased.getHeight());
        assertEquals(0, Color.alpha(erased.getPixel(200, 150)));
        assertEquals(Color.RED, erased.getPixel(200, 10));

        // Once it has the OK result, the editor's centre pixel must turn transparent; the wait
        // gives up after 10 s.
        shadowOf(editor).receiveResult(erase, Activity.RESULT_OK, result);
        AppRun.waitFor(() -> Color.alpha(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(200, 150)) == 0, 10000);
    }

    @Test
    public void backLeavesThePhotoAsItWas() throws Exception {
        Object before = photo.getDrawable();
        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, erase).setup().get();
        // Back gives RESULT_CANCELED with no data. assertSame checks for the same drawable object,
        // so even an identical reloaded picture would fail.
        eraser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(eraser).getResultCode());
        shadowOf(editor).receiveResult(erase, Activity.RESULT_CANCELED, null);
        // Runs 300 ms of posted work in the editor before the check.
        AppRun.run(300);
        assertSame(before, photo.getDrawable());
    }
}
