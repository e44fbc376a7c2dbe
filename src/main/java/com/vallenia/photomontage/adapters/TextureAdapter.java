package com.vallenia.photomontage.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal list of text texture images; each item's tag is its address.
 */
public class TextureAdapter extends ImageListAdapter<TextureAdapter.TextureClickListener> {

    /**
     * Adds nothing to ItemClickListener; it only gives texture lists their own listener type.
     */
    public interface TextureClickListener extends ListItemAdapter.ItemClickListener {
    }

    public TextureAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
