package com.vallenia.photomontage.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal list of filter thumbnail (index 0 is the original picture) images; each item's tag is its address.
 */
public class FilterAdapter extends ImageListAdapter<FilterAdapter.FilterClickListener> {

    /**
     * Adds nothing to ItemClickListener; it only gives filter lists their own listener type.
     */
    public interface FilterClickListener extends ListItemAdapter.ItemClickListener {
    }

    public FilterAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
