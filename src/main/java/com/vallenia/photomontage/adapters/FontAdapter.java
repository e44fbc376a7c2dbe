/*
 * Renders each font file name in its own font. The typeface is loaded from the app assets on first
 * bind and reused from a per-adapter cache after that; ListItemAdapter handles the list and
 * clicks.
 */
package com.vallenia.photomontage.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.vallenia.photomontage.utils.ErrorLogger;

import java.util.HashMap;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Horizontal list of font samples from assets/Fonts/; each item's tag is the font file name.
 */
public class FontAdapter extends ListItemAdapter<String, FontAdapter.FontClickListener> {

    public interface FontClickListener extends ListItemAdapter.ItemClickListener {
    }

    /**
     * Keyed by file name and holds only typefaces that loaded, so a name that failed is tried
     * again on its next bind.
     */
    private final HashMap<String, Typeface> typefaces = new HashMap<>();

    public FontAdapter(Context context) {
        super(context, R.layout.item_font);
    }

    @Override
    protected void bind(View itemView, String item) {
        TextView textView = itemView.findViewById(R.id.txt_item);
        try {
            Typeface typeface = typefaces.get(item);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "Fonts/" + item);
                typefaces.put(item, typeface);
            }
            textView.setTypeface(typeface);
        } catch (Exception ex) {
            // A failed load resets the text to the default typeface, because a recycled view may
            // still carry another item's font.
            textView.setTypeface(Typeface.DEFAULT);
            ErrorLogger.logException(ex);
        }
    }
}
