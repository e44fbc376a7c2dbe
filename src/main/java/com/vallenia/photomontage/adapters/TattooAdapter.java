/*
 * Lists TattoosData entries in the image item layout. Each entry's image_url is loaded through the
 * image loader, and the row is tagged with the whole entry.
 */
package com.vallenia.photomontage.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.modelsclass.TattoosData;
import com.nostra13.universalimageloader.core.ImageLoader;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Grid of tattoo images; each item's tag is its TattoosData.
 */
public class TattooAdapter extends ListItemAdapter<TattoosData, TattooAdapter.TattooClickListener> {

    public interface TattooClickListener extends ListItemAdapter.ItemClickListener {
    }

    private final ImageLoader imageLoader;

    public TattooAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.item_image);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View itemView, TattoosData item) {
        // Only image_url is shown, but a listener can still reach the entry's other fields through
        // the row's tag.
        imageLoader.displayImage(item.image_url, (ImageView) itemView.findViewById(R.id.img_item));
    }
}
