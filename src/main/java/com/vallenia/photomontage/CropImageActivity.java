/*
 * Lets the user crop and rotate an image whose file path arrives in the "image_uri" extra, then
 * hands the cropped copy back to the calling activity. At start the path is read, the crop view is
 * set up and the file is passed through the media scanner so that its content Uri can be loaded
 * into the view. The rotate buttons turn the image inside the view. The done button writes the
 * cropped bitmap as a PNG in app-private storage on a background task, puts both paths in the
 * result Intent and finishes. Every action click first checks the permission, and one shared
 * progress loader covers both loading and saving.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.dialog.MessageHelper;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.PlayStoreHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import photomontage.bikephotoeditor.bikephotoframe.R;

public class CropImageActivity extends BaseActivity {
    ImageLoader imageLoader;
    /**
     * Simple class name, used as the log tag for debug lines and logged exceptions.
     */
    private String tag = getClass().getSimpleName();
    private CropImageView cropView;
    /**
     * Set just before each save and read by saveCroppedImage, so it must be assigned before that
     * method runs.
     */
    private File croppedFile;
    private ImageView rotateLeftButton, rotateRightButton, doneButton;
    /**
     * Despite its name this holds a plain file path: loadImage wraps it in a File, and the done
     * task returns it unchanged as "image_path".
     */
    private String imageUri;
    /**
     * Created lazily by showProgress and reused for every later show or hide.
     */
    private com.android.progressview.ProgressLoader progressView;
    private MessageHelper messageHelper = new MessageHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fullscreen is requested before setContentView, and a failure here is only logged so
            // the screen still opens.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "CropImageActivity Init", e);
        }
        
        setContentView(R.layout.activity_crop);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Without the "image_uri" extra the activity calls finish(), because there is no image to
        // crop.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
            imageUri = getIntent().getExtras().getString("image_uri");
        } else {
            finish();
        }
        
        Analytics.trackScreen(getActivity(), "Cropper");
        initImageLoader();
        initViews();
        // Ads are set up only when a network connection is available at creation time.
        if(AppUtils.isNetworkAvailable(getActivity())) {
            initAds();
            loadAds();
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Opens the store page only when the network is available; offline, it shows a connection
     * message instead.
     */
    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                boolean isConnected = AppUtils.isNetworkAvailable(getActivity());
                if (isConnected) {
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Cropper", getString(R.string.lbl_rate_us));
                    PlayStoreHelper.openStorePage(getActivity());
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.msg_connection_not_available));
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };

    /**
     * Each view must exist in the layout, or findViewById returns null and setting a listener
     * throws.
     */
    private void initViews() {
        ImageView rateButton = (ImageView) findViewById(R.id.img_rate);
        rateButton.setOnClickListener(rateClickListener);
        rotateRightButton = (ImageView) findViewById(R.id.img_rotate_clockwise);
        rotateRightButton.setOnClickListener(actionClickListener);
        rotateLeftButton = (ImageView) findViewById(R.id.img_rotate_counter_clockwise);
        rotateLeftButton.setOnClickListener(actionClickListener);

        doneButton = (ImageView) findViewById(R.id.img_crop_done);
        doneButton.setOnClickListener(actionClickListener);

        cropView = (CropImageView) findViewById(R.id.cropImageView);
        // FREE mode lets the crop frame take any aspect ratio. Handles are always visible, while
        // guide lines appear only during touch.
        cropView.setCropMode(CropImageView.CropMode.FREE);
        cropView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        // Loading starts only after the crop view is configured, since loadImage uses cropView.
        loadImage();
    }

    /**
     * One listener serves all three action buttons and tells them apart by comparing the clicked
     * view to the stored fields.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean isPermissionRequested = false;
            // If the permission is missing, it is requested and this click does nothing more, so
            // the user has to tap again after granting it.
            if (!isPermissionGranted()) {
                isPermissionRequested = true;
                requestPermission(AppConstants.PERMISSION_REQUEST_CODE);
            }

            if (!isPermissionRequested) {
                if (v == doneButton) {
                    try {

                        // Saving runs off the main thread. onPreExecute shows the progress,
                        // doInBackground crops and writes the file, and onPostExecute hides the
                        // progress and finishes.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                return prepareResult(params);
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                finishTask(aVoid);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                showProgress(true);
                            }

                            protected Void prepareResult(Void... params) {
                                try {
                                    // The name uses whole seconds, for example 1234567 ms gives
                                    // 1234 and "cropped_1234.png". Two saves in the same second
                                    // get the same name, and FileOutputStream overwrites the
                                    // earlier file.
                                    croppedFile = new File(getFilesDir(), "cropped_" + System.currentTimeMillis() / 1000 + ".png");
                                    Intent resultIntent = new Intent();
                                    // The caller receives the untouched source path under
                                    // "image_path" and the new file's absolute path under
                                    // "cropp_path".
                                    resultIntent.putExtra("image_path", imageUri);
                                    resultIntent.putExtra("cropp_path", saveCroppedImage());
                                    // If saving throws, this line is skipped and no result is set
                                    // here, so the caller sees Android's default RESULT_CANCELED.
                                    setResult(RESULT_OK, resultIntent);
                                } catch (Exception e) {
                                    ErrorLogger.logException(getActivity(), "cropped_", e);
                                    // The toast is posted to the main thread because this code
                                    // runs inside doInBackground.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), R.string.lbl_failed_to_save, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                return null;
                            }

                            protected void finishTask(Void aVoid) {
                                super.onPostExecute(aVoid);
                                showProgress(false);
                                // finish() runs after both success and failure, so the screen
                                // always closes once the done task ends.
                                finish();
                            }
                        }.execute();
                    } catch (Exception e) {
                        ErrorLogger.logException(getActivity(), "cropped_", e);
                    }
                } else if (v == rotateRightButton) {
                    try {
                        // Each rotate click is registered as a user action before the image in the
                        // view is turned.
                        registerUserAction();
                        // The clockwise button turns the picture by plus 90 degrees and the
                        // counter-clockwise button below by minus 90.
                        cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                } else if (v == rotateLeftButton) {
                    try {
                        registerUserAction();
                        cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }
    };

    /**
     * Crops the current selection from the view and writes it to croppedFile, which the caller
     * must set first. It then asks the media scanner to index the file and returns the file's
     * absolute path.
     */
    private String saveCroppedImage() throws IOException {
        Bitmap output = cropView.getCroppedBitmap();
        try (FileOutputStream out = new FileOutputStream(croppedFile)) {
            // Quality 100 is ignored for PNG, which is lossless.
            output.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A file that cannot be written fails the done task, which then sets no result.
            e.printStackTrace();
            throw e;
        }
        // The scan runs only after the stream is closed by try-with-resources, so the file is
        // complete when it is indexed.
        AppUtils.scanFile(getActivity(), croppedFile);
        ErrorLogger.debug(tag, "crop_path:" + croppedFile.getAbsolutePath());
        return croppedFile.getAbsolutePath();
    }

    @Override
    public void onBackPressed() {
        // Back press reports an explicit cancel, so the caller gets no paths.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Shows the progress, confirms that imageUri names an existing file, scans that file to get a
     * content Uri, and loads the Uri into the crop view. Success or failure of the load hides the
     * progress.
     */
    private void loadImage() {
        ErrorLogger.debug(tag, "file_path:" + imageUri);
        try {
            showProgress(true);
            File src = new File(imageUri);
            // If the path is not an existing file, the progress is hidden and a message shown.
            if(src.isFile()) {

                // The content Uri comes from the scan-completed callback, so the crop view loads
                // only after the scan ends.
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{src.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // When the scanner returns no Uri, no load is started.
                                if (uri != null) {
                                    try {
                                        // The scanner callback may arrive off the main thread, so
                                        // the view work is posted to the UI thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ErrorLogger.debug(tag, "picUri : " + String.valueOf(uri));
                                                try {
                                                    // startLoad reports through the callback, and both
                                                    // branches hide the progress started at the top of
                                                    // loadImage.
                                                    cropView.startLoad(uri, new LoadCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            showProgress(false);
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            showProgress(false);
                                                            messageHelper.showMessage(getActivity(), getString(R.string.lbl_fail_to_load_image));
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    ErrorLogger.logException(getActivity(), tag, e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        ErrorLogger.logException(getActivity(), tag, e);
                                        showProgress(false);
                                        messageHelper.showMessage(getActivity(), getString(R.string.lbl_fail_to_load_image));
                                    }
                                }
                            }
                        });
            } else {
                showProgress(false);
                messageHelper.showMessage(getActivity(), getString(R.string.lbl_fail_to_load_image));
            }

        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), tag, e);
            showProgress(false);
            messageHelper.showMessage(getActivity(), getString(R.string.lbl_fail_to_load_image));
        }
    }

    /**
     * True creates the loader on first use and shows it. False hides it only if it was ever
     * created, so hiding before any show does nothing.
     */
    private void showProgress(boolean isEnable) {
        try {
            if (isEnable) {
                if (progressView == null) {
                    progressView = new com.android.progressview.ProgressLoader(getActivity());

                }
                progressView.setColor(R.color.loader);
                progressView.run();
            } else {
                if(progressView != null) {
                    progressView.dismiss();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress is hidden whenever any launched activity returns, whatever its request or
        // result code.
        showProgress(false);
    }
}
