/*
 * Tests the text-styling screen, AddTextActivity, under Robolectric with native graphics. Each
 * test builds a fresh activity, through open() or through its own controller. edit() plays the
 * round trip through EditTextDialogActivity by hand: it takes the intent the edit button started,
 * builds the dialog activity from that intent, and feeds the dialog's result code and intent back
 * with receiveResult. tap() opens a style panel, lets AppRun advance, then clicks one row of that
 * panel's RecyclerView and advances again, so the style has been applied before the test checks
 * it.
 */
package com.vallenia.photomontage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import photomontage.bikephotoeditor.bikephotoframe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {

    /**
     * Set by open(); tapsActOnlyOnceTheScreenIsReady sets text itself and leaves textView null.
     */
    private AddTextActivity text;
    private TextView textView;

    private void open() {
        text = Robolectric.buildActivity(AddTextActivity.class).setup().get();
        textView = text.findViewById(R.id.textView);
    }

    /**
     * Opens the edit screen with the edit button, types into it and hands its result back.
     */
    private void edit(String typed) {
        text.findViewById(R.id.img_edit_text).performClick();
        Intent intent = shadowOf(text).getNextStartedActivity();
        // If the button started no activity, intent is null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(textView.getText().toString(), intent.getStringExtra("edit_text"));
        EditTextDialogActivity editor = Robolectric.buildActivity(EditTextDialogActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edt_text)).setText(typed);
        editor.findViewById(R.id.img_edit_done).performClick();
        // The result is read from the editor's shadow after its done click, so it reflects what
        // that click set, including no result at all.
        shadowOf(text).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private void tap(int button, int list, int position) throws Exception {
        text.findViewById(button).performClick();
        AppRun.run(200);
        ((RecyclerView) text.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRun.run(100);
    }

    @Test
    public void styledTextComesBackAsAPicture() throws Exception {
        open();
        edit("Ride on");
        assertEquals("Ride on", textView.getText().toString());

        Typeface before = textView.getTypeface();
        // Only a change of Typeface object is checked; which font row 1 holds is not.
        tap(R.id.img_font_face, R.id.list_font_face, 1);
        assertNotSame(before, textView.getTypeface());

        tap(R.id.img_font_color, R.id.list_font_color, 3);
        assertTrue(textView.getPaint().getShader() instanceof LinearGradient);

        tap(R.id.img_font_shadow, R.id.list_font_shadow_color, 3);
        assertEquals(Color.RED, textView.getShadowColor());

        tap(R.id.img_font_texture, R.id.list_texture, 0);
        // The texture shader replaces the gradient set by the colour step, so the wait ends only
        // once a BitmapShader is on the paint.
        AppRun.waitFor(() -> textView.getPaint().getShader() instanceof BitmapShader, 10000);

        text.findViewById(R.id.img_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        Bitmap picture = BitmapFactory.decodeFile(shadowOf(text).getResultIntent().getStringExtra("text_path"));
        // Only the width must match the view; the height is not checked.
        assertEquals(textView.getWidth(), picture.getWidth());
        // Scans column by column and stops at the first pixel with non-zero alpha; a fully
        // transparent picture fails the test.
        boolean drawn = false;
        for (int x = 0; x < picture.getWidth() && !drawn; x++)
            for (int y = 0; y < picture.getHeight() && !drawn; y++)
                drawn = Color.alpha(picture.getPixel(x, y)) != 0;
        assertTrue(drawn);
    }

    @Test
    public void emptyEditLeavesTheText() {
        open();
        String before = textView.getText().toString();
        // Three spaces count as empty input, so the text must stay as it was rather than become
        // blank.
        edit("   ");
        assertEquals(before, textView.getText().toString());
    }

    @Test
    public void tapsActOnlyOnceTheScreenIsReady() {
        // create() alone leaves the activity before start and resume, so the first done tap must
        // not finish it; after postCreate, resume and visible, the same tap must finish it.
        ActivityController<AddTextActivity> controller = Robolectric.buildActivity(AddTextActivity.class).create();
        text = controller.get();
        text.findViewById(R.id.img_done).performClick();
        assertFalse(text.isFinishing());
        controller.start().postCreate(null).resume().visible();
        text.findViewById(R.id.img_done).performClick();
        assertTrue(text.isFinishing());
    }
}
