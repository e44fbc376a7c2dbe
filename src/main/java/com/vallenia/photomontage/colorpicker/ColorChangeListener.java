package com.vallenia.photomontage.colorpicker;

/**
 * Told about every colour picked on a {@link ColorPickerView}.
 */
public interface ColorChangeListener {
    /**
     * Called on each tap or drag that moves the selection to a different dot, never for the
     * initial colour.
     */
    void onColorChanged(int selectedColor);
}
