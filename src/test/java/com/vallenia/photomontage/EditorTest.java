package com.vallenia.photomontage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallenia.photomontage.dialog.CutoutDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make bitmaps hold real pixels, which getPixel checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private MainActivity editor;
    private ImageView photo;
    private ViewGroup stickers;

    @Before
    public void openEditor() throws Exception {
        // A 400×300 red picture serves as both the crop and the source image, and (200, 150) is
        // its centre.
        File picture = AppRun.picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crop.png"), 400, 300, Color.RED);
        Intent intent = new Intent().putExtra("cropp_path", picture.getAbsolutePath()).putExtra("image_path", picture.getAbsolutePath());
        editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        photo = editor.findViewById(R.id.img_main_fg);
        stickers = editor.findViewById(R.id.img_sticker_edit);
        // The photo is set in the background, so each test starts only once it is shown.
        AppRun.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 10000);
    }

    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Opens a drawer with its button and taps the item at that position of its list.
     */
    private void tapItem(int button, int list, int position) throws Exception {
        editor.findViewById(button).performClick();
        // The drawer needs time to open and its list to bind before view holders exist.
        AppRun.run(200);
        RecyclerView items = editor.findViewById(list);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRun.run(100);
    }

    @Test
    public void filtersChangeThePhotoAndTheOriginalRestoresIt() throws Exception {
        tapItem(R.id.img_add_effects, R.id.list_filters, 1);
        AppRun.waitFor(() -> {
            // Passes once the centre pixel is a grey that is not black, which the red picture
            // cannot be before filtering.
            int c = bitmapOf(photo).getPixel(200, 150);
            return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c) && Color.red(c) > 0;
        }, 10000);
        RecyclerView filters = editor.findViewById(R.id.list_filters);
        filters.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 must bring back exactly the original red.
        AppRun.waitFor(() -> bitmapOf(photo).getPixel(200, 150) == Color.RED, 10000);
    }

    @Test
    public void drawerItemsChangeTheFrame() throws Exception {
        tapItem(R.id.img_add_sticker, R.id.list_sticker, 0);
        AppRun.waitFor(() -> stickers.getChildCount() == 1, 10000);

        FrameLayout frame = editor.findViewById(R.id.frameMainLayout);
        tapItem(R.id.img_add_border, R.id.list_border, 0);
        AppRun.waitFor(() -> frame.getForeground() instanceof BitmapDrawable, 10000);

        ImageView background = editor.findViewById(R.id.img_main_bg);
        tapItem(R.id.img_add_bg_background, R.id.list_background, 0);
        AppRun.waitFor(() -> background.getDrawable() instanceof BitmapDrawable, 10000);

        tapItem(R.id.img_add_bg_color, R.id.list_bg_color, 3);
        // No wait here: colour entry 3 must be applied at once, and it must be red.
        assertEquals(Color.RED, bitmapOf(background).getPixel(1, 1));
    }

    @Test
    public void dstInTattooTakesThePickedColourAndBecomesASticker() throws Exception {
        editor.findViewById(R.id.img_add_tattoos).performClick();
        Dialog tattoos = ShadowDialog.getLatestDialog();
        RecyclerView list = tattoos.findViewById(R.id.list_pixel_style);
        // Two styles at first. The dragon set holds one, and after switching to bike, position 1
        // must exist again.
        assertEquals(2, list.getAdapter().getItemCount());
        tattoos.findViewById(R.id.img_tattoos_dragon).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        tattoos.findViewById(R.id.img_tattoos_bike).performClick();
        AppRun.run(200);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CutoutDialog, 10000);
        Dialog cutout = ShadowDialog.getLatestDialog();

        cutout.findViewById(R.id.img_cutout_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepts the picker's starting colour, which the checks below require to be white.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.run(100);
        Bitmap colored = bitmapOf((ImageView) cutout.findViewById(R.id.img_cutout_preview));
        int opaque = 0;
        // Samples every fifth pixel. Each opaque sample must be white, at least one must be
        // opaque, and the corner must stay transparent.
        for (int x = 0; x < colored.getWidth(); x += 5)
            for (int y = 0; y < colored.getHeight(); y += 5)
                if (Color.alpha(colored.getPixel(x, y)) == 255) {
                    assertEquals(Color.WHITE, colored.getPixel(x, y));
                    opaque++;
                }
        assertTrue(opaque > 0);
        assertEquals(0, Color.alpha(colored.getPixel(0, 0)));

        cutout.findViewById(R.id.img_cutout_done).performClick();
        assertEquals(1, stickers.getChildCount());
    }

    @Test
    public void textResultBecomesASticker() throws Exception {
        editor.findViewById(R.id.img_add_text).performClick();
        Intent text = shadowOf(editor).getNextStartedActivity();
        assertEquals(AddTextActivity.class.getName(), text.getComponent().getClassName());
        // The result carries only text_path, which points at a picture made here.
        File picture = AppRun.picture(new File(editor.getFilesDir(), "Text_1.png"), 120, 40, Color.BLACK);
        shadowOf(editor).receiveResult(text, Activity.RESULT_OK, new Intent().putExtra("text_path", picture.getAbsolutePath()));
        assertEquals(1, stickers.getChildCount());
    }

    @Test
    public void saveWritesTheWholeFrameAndTheShareScreenShowsIt() throws Exception {
        editor.findViewById(R.id.img_save).performClick();
        AppRun.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null, 10000);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("image_uri");
        View frame = editor.findViewById(R.id.frameMainLayout);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(frame.getWidth(), saved.getWidth());
        assertEquals(frame.getHeight(), saved.getHeight());
        // Red at the centre shows the photo itself was drawn into the saved file, not only the
        // background.
        assertEquals(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        ShareImageActivity screen = Robolectric.buildActivity(ShareImageActivity.class, share).setup().get();
        ImageView shown = screen.findViewById(R.id.shareImageView);
        AppRun.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals(saved.getWidth(), bitmapOf(shown).getWidth());
    }

    @Test
    public void failedSaveKeepsTheEditsForBackToAskAbout() throws Exception {
        // Replacing the pictures folder with a plain file makes every write into it fail.
        File folder = com.vallenia.photomontage.utils.AppUtils.createImageFile().getParentFile();
        assertTrue(folder.delete() && folder.createNewFile());
        editor.findViewById(R.id.img_save).performClick();
        Dialog loader = ShadowDialog.getLatestDialog();
        // The progress dialog closing marks the end of the save attempt.
        AppRun.waitFor(() -> !loader.isShowing(), 10000);
        // A failed save must not open the share screen.
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
        editor.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Back still asks, because the edits were never saved.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void backWithUnsavedEditsAsksAndDiscardCloses() throws Exception {
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        // The negative button discards the edits and closes the editor.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.run(100);
        assertTrue(editor.isFinishing());
    }
}
