/*
 * Binds each string item as an image address, passing it with the row's image view to the shared
 * image loader. Subclasses only choose the listener type.
 */
package com.vallenia.photomontage.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * List of image addresses, each shown through the image loader in a small square item.
 */
public abstract class ImageListAdapter<L extends ListItemAdapter.ItemClickListener> extends ListItemAdapter<String, L> {

    private final ImageLoader imageLoader;

    protected ImageListAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.item_image);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View itemView, String item) {
        // The loader fetches and sets the image itself, and the item string is passed to it
        // unchanged.
        imageLoader.displayImage(item, (ImageView) itemView.findViewById(R.id.img_item));
    }
}
