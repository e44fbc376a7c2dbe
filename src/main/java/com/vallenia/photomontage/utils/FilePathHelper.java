package com.vallenia.photomontage.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked picture's uri into a file path: a file uri's own path, a content uri's media
 * path, or else a copy of its content in the app's pictures folder, where the camera's picture goes.
 */
public class FilePathHelper {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        // The DATA column may be missing or null, or may name something that is not a file. Each
        // of these cases falls through to copying.
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile())
                    return path;
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // The copy gets a new timestamped .jpg name in the pictures folder, so it is listed among
        // the app's own pictures.
        File copy = AppUtils.createImageFile();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            // A null stream from openInputStream ends in the catch, and the method returns null.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return copy.getAbsolutePath();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }
}
