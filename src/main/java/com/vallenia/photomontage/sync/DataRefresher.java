package com.vallenia.photomontage.sync;

import android.content.Context;

import java.io.File;

/**
 * The weekly clean: deletes the app's own cache files.
 */
public class DataRefresher {

    private final Context context;

    public DataRefresher(Context context) {
        this.context = context;
    }

    public void refresh() {
        delete(context.getCacheDir());
    }

    private void delete(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Empties a subfolder first, because File.delete removes a directory only when it
            // holds nothing.
            if (file.isDirectory())
                delete(file);
            file.delete();
        }
    }
}
