/*
 * Fills the text field from the "edit_text" extra and places the cursor at the end. Done returns
 * RESULT_OK with the text under "edttext_path" only when the text has non-space characters. Done
 * with blank text, Cancel and Back all return RESULT_CANCELED. Every path hides the keyboard
 * before finishing.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallenia.photomontage.utils.ErrorLogger;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Edits the text of the text screen. Done returns the typed text in "edttext_path"; an empty
 * text or Cancel leaves the caller's text unchanged.
 */
public class EditTextDialogActivity extends BaseActivity {

    private EditText editText;
    private ImageView doneButton;
    private ImageView cancelButton;

    /**
     * One listener serves both buttons: any view other than Done is treated as Cancel.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == doneButton) {
                String text = editText.getText().toString();
                // Text made only of spaces counts as empty, but non-blank text is returned
                // untrimmed.
                if (text.trim().length() != 0) {
                    Intent data = new Intent();
                    data.putExtra("edttext_path", text);
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
            } else {
                setResult(RESULT_CANCELED);
            }
            closeScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "EditTextDialogActivity Init", ex);
        }
        setContentView(R.layout.activity_edit_text);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        editText = findViewById(R.id.edt_text);
        doneButton = findViewById(R.id.img_edit_done);
        cancelButton = findViewById(R.id.img_edit_cancel);
        doneButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        if (getIntent() != null && getIntent().getExtras() != null) {
            String text = getIntent().getExtras().getString("edit_text");
            // A missing extra leaves the field empty.
            if (text != null) {
                editText.setText(text);
                editText.setSelection(text.length());
            }
        }
    }

    /**
     * A failure to hide the keyboard is logged, and the screen still closes.
     */
    private void closeScreen() {
        try {
            dismissKeyboard();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        closeScreen();
    }
}
