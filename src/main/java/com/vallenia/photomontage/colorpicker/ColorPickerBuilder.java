/*
 * Fluent builder that puts one ColorPickerView into an AlertDialog.Builder. Each setter forwards
 * either to the dialog builder or to the view and returns this. The positive button reads the
 * view's colour only when it is pressed, so the setters may be called in any order before build.
 */
package com.vallenia.photomontage.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

/**
 * Builds an AlertDialog holding a {@link ColorPickerView}.
 */
public class ColorPickerBuilder {

    private static final int DIALOG_THEME =
            android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;

    private final AlertDialog.Builder builder;
    private final ColorPickerView pickerView;

    private ColorPickerBuilder(Context context) {
        // Wrapping once lets the dialog and the picker view share the alert dialog theme.
        Context themed = new ContextThemeWrapper(context, DIALOG_THEME);
        builder = new AlertDialog.Builder(themed, DIALOG_THEME);
        pickerView = new ColorPickerView(themed);
        builder.setView(pickerView);
    }

    public static ColorPickerBuilder with(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerBuilder setInitialColor(int color) {
        pickerView.setInitialColor(color);
        return this;
    }

    public ColorPickerBuilder setStyle(ColorPickerView.PickerStyle style) {
        pickerView.setStyle(style);
        return this;
    }

    public ColorPickerBuilder setDensity(int density) {
        pickerView.setDensity(density);
        return this;
    }

    public ColorPickerBuilder setOnColorChangeListener(ColorChangeListener listener) {
        pickerView.setOnColorChangeListener(listener);
        return this;
    }

    public ColorPickerBuilder setPositiveButton(String text, final ColorPickerClickListener listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read on click rather than when the button is set, so it reflects the user's last
                // tap. With no tap it is the initial colour, or white if none was set.
                int selected = pickerView.getSelectedColor();
                // The array holds just that one colour.
                listener.onClick(dialog, selected, new Integer[]{selected});
            }
        });
        return this;
    }

    public ColorPickerBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        return builder.create();
    }
}
