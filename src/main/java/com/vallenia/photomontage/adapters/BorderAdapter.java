package com.vallenia.photomontage.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal list of border images; each item's tag is its address.
 */
public class BorderAdapter extends ImageListAdapter<BorderAdapter.BorderClickListener> {

    /**
     * Adds nothing to ItemClickListener; it only gives border lists their own listener type.
     */
    public interface BorderClickListener extends ListItemAdapter.ItemClickListener {
    }

    public BorderAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
