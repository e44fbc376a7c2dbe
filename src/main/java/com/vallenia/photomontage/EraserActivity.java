package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallenia.photomontage.utils.ErrorLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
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
            ErrorLogger.logException(getContext(), "EraserActivity Init", ex);
        }
        setContentView(R.layout.activity_eraser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        eraseView = (EraseView) findViewById(R.id.erase_view);
        doneButton = (ImageView) findViewById(R.id.img_erase_done);
        doneButton.setOnClickListener(doneClickListener);

        String imagePath = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            imagePath = getIntent().getExtras().getString("image_uri");
        }
        loadBitmap(imagePath);
    }

    private void loadBitmap(String imagePath) {
        FileInputStream in = null;
        try {
            Bitmap decoded = null;
            if (imagePath != null && new File(imagePath).exists()) {
                in = new FileInputStream(imagePath);
                decoded = BitmapFactory.decodeStream(in);
            }
            if (decoded == null) {
                Toast.makeText(getContext(), R.string.lbl_fail_to_load_image, Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap editable = decoded.copy(Bitmap.Config.ARGB_8888, true);
            if (editable != decoded) {
                decoded.recycle();
            }
            eraseView.setBitmap(editable);
        } catch (Exception ex) {
            ErrorLogger.logException(getContext(), logTag, ex);
        } catch (OutOfMemoryError err) {
            ErrorLogger.logException(getContext(), logTag, err);
            Toast.makeText(getContext(), R.string.lbl_fail_to_load_image, Toast.LENGTH_SHORT).show();
        } finally {
            closeQuietly(in);
        }
    }

    private void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    private void saveAndFinish() {
        Bitmap bitmap = eraseView.getBitmap();
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File file = new File(getFilesDir(), "erase_" + (System.currentTimeMillis() / 1000) + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            Intent data = new Intent();
            data.putExtra("erase_path", file.getAbsolutePath());
            setResult(RESULT_OK, data);
        } catch (Exception ex) {
            ErrorLogger.logException(getContext(), logTag, ex);
            Toast.makeText(getContext(), R.string.lbl_failed_to_save, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } finally {
            closeQuietly(out);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
