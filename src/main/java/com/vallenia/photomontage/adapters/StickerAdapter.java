package com.vallenia.photomontage.adapters;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal list of sticker images; each item's tag is its address.
 */
public class StickerAdapter extends ImageListAdapter<StickerAdapter.StickerClickListener> {

    /**
     * Adds nothing to ItemClickListener; it only gives sticker lists their own listener type.
     */
    public interface StickerClickListener extends ListItemAdapter.ItemClickListener {
    }

    public StickerAdapter(Context context, ImageLoader imageLoader) {
        super(context, imageLoader);
    }
}
