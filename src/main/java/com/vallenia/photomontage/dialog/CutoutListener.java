package com.vallenia.photomontage.dialog;

import android.graphics.Bitmap;

/**
 * Callbacks of {@link CutoutDialog}: the finished bitmap, or a request to pick a fill colour.
 */
public interface CutoutListener {
    void onCutoutDone(Bitmap bitmap);

    /**
     * The dialog shows no picker itself; the chosen colour is applied through
     * CutoutDialog.applyColor.
     */
    void onColorPickRequested();
}
