package com.vallenia.photomontage.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;

import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Opens store pages, launches other apps and shares this app or a picture.
 */
public class PlayStoreHelper {

    public static final String appNamePrefix = "Android";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static void openStorePage(Context context, String packageName) {
        // The market: link needs a store app. Without one, the store's web page opens instead.
        try {
            startNew(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            startNew(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
        }
    }

    public static void openStorePage(Context context) {
        openStorePage(context, context.getPackageName());
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package that is not installed, or that has no launcher entry, sends the user to its
        // store page.
        if (intent != null)
            startNew(context, intent);
        else
            openStorePage(context, packageName);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_URL + context.getPackageName());
        startNew(context, Intent.createChooser(intent, context.getString(R.string.lbl_share_app)));
    }

    /**
     * Sends the picture to the given app, for a result (request 108) to the calling activity.
     */
    public static void shareWithApp(Context context, String path, String title, String packageName) {
        // context must be an Activity, or the cast throws. If the chosen app is not installed,
        // startActivityForResult throws ActivityNotFoundException.
        Intent intent = imageIntent(context, path, title);
        intent.setPackage(packageName);
        ((Activity) context).startActivityForResult(intent, 108);
    }

    /**
     * Offers the picture to every app that takes it, for a result (request 108) to the calling activity.
     */
    public static void shareWithAll(Context context, String path, String title) {
        ((Activity) context).startActivityForResult(Intent.createChooser(imageIntent(context, path, title), context.getString(R.string.share_with)), 108);
    }

    /**
     * Turns markup and entities in a text into plain text.
     */
    public static String processText(String text) {
        // trim drops the trailing newlines that block tags leave behind.
        return Html.fromHtml(text).toString().trim();
    }

    private static Intent imageIntent(Context context, String path, String title) {
        // The authority must match the manifest's provider, and the file must lie under one of its
        // configured folders, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Lets the receiving app read the content uri without a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void startNew(Context context, Intent intent) {
        // NEW_TASK lets a non-activity context start these intents. The share methods avoid it
        // because their results must return to the calling activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
