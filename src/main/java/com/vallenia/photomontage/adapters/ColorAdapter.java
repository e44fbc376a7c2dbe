/*
 * Shows each colour string as a swatch by parsing it into the background of the item's colour
 * view. ListItemAdapter supplies the list, the row tag and the click handling.
 */
package com.vallenia.photomontage.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.vallenia.photomontage.utils.ErrorLogger;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Horizontal list of colour swatches; each item's tag is its colour text, e.g. "#FF0000".
 */
public class ColorAdapter extends ListItemAdapter<String, ColorAdapter.ColorClickListener> {

    public interface ColorClickListener extends ListItemAdapter.ItemClickListener {
    }

    public ColorAdapter(Context context) {
        super(context, R.layout.item_color);
    }

    @Override
    protected void bind(View itemView, String item) {
        // Color.parseColor throws for text it cannot read. The error is logged, and the swatch
        // keeps whatever background the recycled view already had.
        try {
            itemView.findViewById(R.id.view_color).setBackgroundColor(Color.parseColor(item));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
