/*
 * Fills each row of item_more_app from a MoreAppData: the icon loads from app_icon_url and the
 * name is set as text. ListItemAdapter, its parent, supplies the list and click handling.
 */
package com.vallenia.photomontage.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.modelsclass.MoreAppData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.adapters.ListItemAdapter;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Horizontal list of other apps (icon and name); each item's tag is its MoreAppData.
 */
public class MoreAppsAdapter extends ListItemAdapter<MoreAppData, MoreAppsAdapter.OnItemClickListener> {

    public interface OnItemClickListener extends ListItemAdapter.ItemClickListener {
    }

    private final ImageLoader imageLoader;

    public MoreAppsAdapter(Context context, ImageLoader imageLoader) {
        super(context, R.layout.item_more_app);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View itemView, MoreAppData item) {
        // The image loader fetches the icon from its URL and sets it on the row's image view.
        imageLoader.displayImage(item.app_icon_url, (ImageView) itemView.findViewById(R.id.img_item));
        ((TextView) itemView.findViewById(R.id.txt_item)).setText(item.app_name);
    }
}
