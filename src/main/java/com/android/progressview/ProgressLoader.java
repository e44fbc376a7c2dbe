/*
 * Wraps a title-less Dialog whose only content is an indeterminate ProgressBar on a transparent
 * background, so only the spinner appears. By default it cannot be cancelled. run and dismiss
 * check isShowing, so repeated calls are harmless.
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown over the screen while work runs.
 */
public class ProgressLoader {

    private final Dialog dialog;
    private final ProgressBar progressBar;

    public ProgressLoader(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar = new ProgressBar(context);
        dialog.setContentView(progressBar);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without this the user could close the spinner with Back while work is still running.
        dialog.setCancelable(false);
    }

    /**
     * Takes a color resource id, not a color value, and tints the spinner's drawable with it.
     */
    public void setColor(int colorRes) {
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(dialog.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void run() {
        if (!dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
