/*
 * Keeps at most one AlertDialog open per instance: every show call first dismisses the dialog this
 * instance last opened, then builds and shows the new one. The message, the alert with a network
 * settings shortcut and the update prompt differ only in how their builders are set up.
 */
package com.vallenia.photomontage.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Shows the app's message, alert and update dialogs, one at a time.
 */
public class MessageHelper {

    /**
     * The dialog last shown, or null after dismiss.
     */
    private AlertDialog dialog;

    public void showMessage(Context context, String message) {
        show(new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setMessage(message)
                .setPositiveButton(R.string.lbl_ok, null));
    }

    /**
     * An alert whose Settings button opens the network settings for result 222.
     */
    public void showAlert(final Context context, String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(R.string.lbl_ok, null);
        // startActivityForResult exists only on Activity, so other contexts get no Settings
        // button.
        if (context instanceof Activity) {
            builder.setPositiveButton(R.string.lbl_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 222);
                }
            });
        }
        show(builder);
    }

    /**
     * Mode 1 offers the update, mode 2 forces it: no Later button and no cancel.
     */
    public void showUpdateDialog(final Context context, int mode, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(context))
                .setTitle(R.string.lbl_update_title)
                .setMessage(R.string.msg_update)
                .setCancelable(mode != 2)
                .setPositiveButton(R.string.lbl_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Opens the given url with ACTION_VIEW in whatever app handles it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
        // Any mode other than 2 behaves like mode 1: the dialog is cancelable and has a Later
        // button.
        if (mode != 2)
            builder.setNegativeButton(R.string.lbl_later, null);
        show(builder);
    }

    public void dismiss() {
        // Dismissing can throw when the owning window is already gone. The error is logged, and
        // the reference is cleared either way so the next show starts fresh.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        dialog = null;
    }

    private void show(AlertDialog.Builder builder) {
        // Closes the previous dialog first so two never stack.
        dismiss();
        dialog = builder.create();
        dialog.show();
    }
}
