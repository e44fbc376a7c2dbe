/*
 * Shows a tattoo bitmap in a title-less dialog with colour, done and cancel buttons. The colour
 * button only asks the listener for a colour; a colour comes back through applyColor, which
 * rebuilds the preview from the original tattoo. Done hands the current preview bitmap to the
 * listener and closes, while cancel closes with no callback.
 */
package com.vallenia.photomontage.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Previews a tattoo and lets the user fill it with a colour through its own shape before it
 * becomes a sticker.
 */
public class CutoutDialog extends Dialog {

    /**
     * The original image is never changed, so each new colour starts from it rather than from an
     * earlier fill.
     */
    private final Bitmap tattoo;
    private final CutoutListener listener;
    /**
     * This is what done delivers: the original tattoo until applyColor has run, then the latest
     * filled copy.
     */
    private Bitmap currentBitmap;
    private final ImageView previewImage;

    public CutoutDialog(Context context, Bitmap tattoo, CutoutListener listener) {
        super(context);
        this.tattoo = tattoo;
        this.listener = listener;
        this.currentBitmap = tattoo;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cutout);

        previewImage = findViewById(R.id.img_cutout_preview);
        previewImage.setImageBitmap(currentBitmap);

        findViewById(R.id.img_cutout_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CutoutDialog.this.listener != null) {
                    CutoutDialog.this.listener.onColorPickRequested();
                }
            }
        });
        findViewById(R.id.img_cutout_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CutoutDialog.this.listener != null) {
                    CutoutDialog.this.listener.onCutoutDone(currentBitmap);
                }
                dismiss();
            }
        });
        findViewById(R.id.img_cutout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Fills the tattoo's shape with the colour: the colour keeps only the tattoo's alpha.
     */
    public void applyColor(int color) {
        if (tattoo == null) {
            return;
        }
        Bitmap colored = Bitmap.createBitmap(tattoo.getWidth(), tattoo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colored);
        // The canvas starts as a solid sheet of the colour, which is the destination for the blend
        // below.
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the destination scaled by the source alpha. A tattoo pixel at alpha 128
        // turns opaque red into red at alpha 128, and transparent areas stay empty.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(tattoo, 0, 0, paint);
        currentBitmap = colored;
        previewImage.setImageBitmap(currentBitmap);
    }
}
