package com.vallenia.photomontage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file into an ARGB bitmap, halving it until its longer side fits the limit.
 */
public class BitmapLoader {

    private static final int MAX_SIDE = 2048;
    private static final BitmapLoader instance = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return instance;
    }

    /**
     * Returns null when the file cannot be decoded. The format names what the caller saves it as.
     */
    public Bitmap loadBitmap(Context context, String path, String format) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Only powers of two are tried. A 5000×3000 file gives sample 4 and decodes to 1250×750.
        // An unreadable file leaves the bounds at -1, so sample stays 1 and the second decode
        // returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
            sample *= 2;
        // New options, so inJustDecodeBounds from the first pass does not carry over.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }
}
