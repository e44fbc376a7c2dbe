package com.vallenia.photomontage.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal list of background images; each item's tag is its address.
 */
public class BackgroundAdapter extends ImageListAdapter<BackgroundAdapter.BackgroundClickListener> {

    /**
     * Has no members of its own. It gives listeners of this list their own type.
     */
    public interface BackgroundClickListener extends ListItemAdapter.ItemClickListener {
    }

    public BackgroundAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
