package com.vallenia.photomontage.colorpicker;

import android.content.DialogInterface;

/**
 * Positive-button callback of a colour picker dialog, given the colour picked last.
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
