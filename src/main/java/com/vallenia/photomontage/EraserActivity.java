/*
 * Reads the image path from the "image_uri" extra and decodes it with BitmapLoader. It hands
 * EraseView a mutable ARGB_8888 copy. Done writes the edited bitmap as a PNG in the app's files
 * folder and returns its absolute path under "erase_path". If nothing was loaded, or if writing
 * fails, the screen returns RESULT_CANCELED; Back does the same.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallenia.photomontage.utils.BitmapLoader;
import com.vallenia.photomontage.utils.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Lets the user rub parts of a photo out to transparent and returns the result as a PNG path
 * in "erase_path".
 */
public class EraserActivity extends BaseActivity {

    private String logTag = this.getClass().getSimpleName();
    private EraseView eraseView;
    private ImageView doneButton;

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveAndFinish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "EraserActivity Init", ex);
        }
        setContentView(R.layout.activity_eraser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        eraseView = findViewById(R.id.erase_view);
        doneButton = findViewById(R.id.img_erase_done);
        doneButton.setOnClickListener(doneClickListener);

        String imagePath = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            imagePath = getIntent().getExtras().getString("image_uri");
        }
        loadBitmap(imagePath);
    }

    private void loadBitmap(String imagePath) {
        Bitmap decoded = imagePath == null ? null : BitmapLoader.getInstance().loadBitmap(getActivity(), imagePath, "png");
        // If loading fails the view stays empty, and Done then returns RESULT_CANCELED.
        if (decoded == null) {
            Toast.makeText(getActivity(), R.string.lbl_fail_to_load_image, Toast.LENGTH_SHORT).show();
            return;
        }
        // EraseView draws onto the bitmap directly, so it needs a mutable copy. ARGB_8888 gives
        // the alpha channel that erased pixels need.
        eraseView.setBitmap(decoded.copy(Bitmap.Config.ARGB_8888, true));
    }

    private void saveAndFinish() {
        Bitmap bitmap = eraseView.getBitmap();
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The name uses seconds since the epoch, for example "erase_1700000000.png".
        File file = new File(getFilesDir(), "erase_" + (System.currentTimeMillis() / 1000) + ".png");
        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Intent data = new Intent();
            data.putExtra("erase_path", file.getAbsolutePath());
            // RESULT_OK is set only after compress has returned without throwing.
            setResult(RESULT_OK, data);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), logTag, ex);
            Toast.makeText(getActivity(), R.string.lbl_failed_to_save, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
