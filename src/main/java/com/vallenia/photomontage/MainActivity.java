/*
 * Runs a photo-montage editor: a foreground photo named by the launching intent sits between a
 * background image or color and an optional border overlay, with stickers, text and tattoo images
 * layered above. Each new foreground is rewritten as one internal PNG and reloaded through the
 * shared ImageLoader, and filters run on a background task against the unfiltered bitmap. Drawers
 * list stickers, filters, borders, backgrounds and colors from bundled JSON plus a stored
 * meta_data string. Child screens report back through onActivityResult by request code, and
 * hasEdits, cleared only by a successful save, decides whether Back prompts to save.
 */
package com.vallenia.photomontage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.modelsclass.MetaDataCategory;
import com.android.modelsclass.TattoosCategory;
import com.android.modelsclass.TattoosData;
import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.OnTouchCallback;
import com.android.progressview.ProgressLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.vallenia.photomontage.colorpicker.ColorChangeListener;
import com.vallenia.photomontage.colorpicker.ColorPickerView;
import com.vallenia.photomontage.colorpicker.ColorPickerBuilder;
import com.vallenia.photomontage.colorpicker.ColorPickerClickListener;
import com.vallenia.photomontage.adapters.BackgroundAdapter;
import com.vallenia.photomontage.adapters.BorderAdapter;
import com.vallenia.photomontage.adapters.ColorAdapter;
import com.vallenia.photomontage.adapters.FilterAdapter;
import com.vallenia.photomontage.adapters.StickerAdapter;
import com.vallenia.photomontage.adapters.TattooAdapter;
import com.vallenia.photomontage.dialog.CutoutDialog;
import com.vallenia.photomontage.dialog.CutoutListener;
import com.vallenia.photomontage.dialog.MessageHelper;
import com.vallenia.photomontage.sticker.StickerView;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.BitmapLoader;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.FilePathHelper;
import com.vallenia.photomontage.utils.PlayStoreHelper;

import net.alhazmy13.imagefilter.ImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import photomontage.bikephotoeditor.bikephotoframe.R;

public class MainActivity extends BaseActivity {

    /**
     * Resolves to the runtime class's simple name and is used as the tag for every debug line
     * written from this screen.
     */
    private String logTag = this.getClass().getSimpleName();

    /**
     * The one internal-storage file name that each new foreground overwrites: the first crop, a
     * crop result, an eraser result and a gallery pick. Because the file URI stays the same every
     * time, loadPhotoImage has to evict it from both image caches before each load, or the
     * previous photo would come back from cache.
     */
    public String foregroundFileName = "forground.png";
    private MessageHelper messenger = new MessageHelper();
    /**
     * croppPath comes from the mandatory cropp_path extra and later from a crop result; imagePath
     * is optional and is replaced by a crop result or a gallery pick. The crop and eraser buttons
     * hand imagePath to the child screen when it is non-empty and fall back to croppPath
     * otherwise.
     */
    private String croppPath;
    private String imagePath;
    /**
     * Root frame of the montage: SaveTask renders it into the saved image, and a chosen border is
     * set as its foreground drawable.
     */
    private FrameLayout mainLayout;
    private ImageView foregroundImage;
    private ImageView backgroundImage;
    /**
     * Container for StickerView children; initViews empties it, and stickerViews mirrors its
     * contents so both are added to and removed from together.
     */
    private RelativeLayout stickerEditLayout;
    /**
     * The effect, sticker, background, border and bg color drawers each pair with a close button
     * routed through closeDrawerListener; hideAllLayoutViews and onBackPressed handle all five as
     * a group.
     */
    private LinearLayout effectDrawer;
    private ImageView closeEffectButton;
    private LinearLayout stickerDrawer;
    private ImageView closeStickerButton;
    private LinearLayout backgroundDrawer;
    private ImageView closeBackgroundButton;
    private LinearLayout borderDrawer;
    private ImageView closeBorderButton;
    private LinearLayout bgColorDrawer;
    private ImageView closeBgColorButton;
    /**
     * Kept so dismissSaveDialog can tear down an earlier save prompt before a new one is built.
     */
    private AlertDialog saveDialog;

    /**
     * The ImageLoader singleton, handed to the adapters in initViews and used by every
     * asynchronous image load in this class.
     */
    ImageLoader imageLoader;
    private ColorAdapter bgColorAdapter;
    private StickerAdapter stickerAdapter;
    private Dialog tattooDialog;
    /**
     * originalBitmap is the unfiltered foreground and the input to every filter; filteredBitmap
     * holds the last filter output and is reset to the same object as originalBitmap whenever a
     * new foreground loads.
     */
    private Bitmap originalBitmap;
    private Bitmap filteredBitmap;
    private FilterAdapter filterAdapter;
    /**
     * The sticker currently in edit mode, or null before the first sticker is added; at most one
     * sticker shows its edit state at a time.
     */
    private StickerView activeSticker;
    private BorderAdapter borderAdapter;
    private BackgroundAdapter backgroundAdapter;
    ProgressLoader progressView;
    /**
     * The most recently opened cutout dialog; the color picker's OK button applies its color to
     * this instance.
     */
    CutoutDialog cutoutDialog;
    /**
     * The file resolved from the last gallery result and read by loadSelectedImage; if a later
     * result cannot be resolved it keeps whatever an earlier pick set.
     */
    File selectedFile;

    /**
     * Drawer buttons share one pattern: hide every other drawer through hideAllLayoutViews with
     * this drawer as the target, then toggle this one, so a second tap on the same button closes
     * it. Example: with the sticker drawer open, tapping effects hides stickers and shows effects.
     */
    View.OnClickListener effectsButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            registerUserAction();
            clearActiveSticker();
            hideAllLayoutViews(effectDrawer);
            if (effectDrawer.getVisibility() == View.VISIBLE) {
                effectDrawer.setVisibility(View.GONE);
            } else {
                effectDrawer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Opens AddTextActivity under request code 444; onActivityResult decodes the returned
     * text_path file and adds it as a sticker.
     */
    View.OnClickListener textButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            clearActiveSticker();
            hideAllLayoutViews(null);
            Intent callAddTextDialog = new Intent(getActivity(), AddTextActivity.class);
            openActivityForResult(getActivity(), callAddTextDialog, 444);
        }
    };

    /**
     * Starts the gallery flow; pickImageWithPermission either opens the gallery at once or
     * requests the permission first, and onRequestPermissionsResult resumes from there. Any
     * exception is logged rather than propagated.
     */
    View.OnClickListener photoButtonListener = new View.OnClickListener() {

        public void onClick(View v) {

            try {
                clearActiveSticker();
                hideAllLayoutViews(null);

                pickImageWithPermission();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };

    /**
     * Sends the current source image to CropImageActivity under code 393; a successful result
     * replaces both source paths and rebuilds the foreground from the cropped file.
     */
    View.OnClickListener cropButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            clearActiveSticker();
            hideAllLayoutViews(null);
            Intent callCrop = new Intent(getActivity(), CropImageActivity.class);
            if (imagePath == null || imagePath.length() == 0) {
                callCrop.putExtra("image_uri", croppPath);
            } else {
                callCrop.putExtra("image_uri", imagePath);
            }
            openActivityForResult(getActivity(), callCrop, 393);
        }
    };


    /**
     * Sends the same source path as the crop button to EraserActivity under code 888. The returned
     * erase_path becomes the new foreground, but imagePath and croppPath are left as they are, so
     * a later crop or erase starts again from those source paths.
     */
    View.OnClickListener eraserButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                clearActiveSticker();
                hideAllLayoutViews(null);
                Intent eraseActivity = new Intent(getActivity(), EraserActivity.class);
                if (imagePath == null || imagePath.length() == 0) {
                    eraseActivity.putExtra("image_uri", croppPath);
                } else {
                    eraseActivity.putExtra("image_uri", imagePath);
                }
                openActivityForResult(getActivity(), eraseActivity, 888);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener tattooButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            clearActiveSticker();
            hideAllLayoutViews(null);
            showTattooDialog(getActivity());
            openActivityForResult(getActivity(), null, 108);
        }
    };


    /**
     * With no connection it shows a message instead of opening the store page; the analytics event
     * is tracked only on the path that actually opens the page.
     */
    View.OnClickListener rateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                clearActiveSticker();
                hideAllLayoutViews(null);

                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    messenger.showMessage(getActivity(), getString(R.string.msg_connection_not_available));
                } else {
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.lbl_rate_us));
                    PlayStoreHelper.openStorePage(getActivity());
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };

    /**
     * Raised by filters, stickers, text, photo loads, background, color, overlay and touches on
     * the foreground; cleared only in SaveTask after a non-empty save path comes back.
     * onBackPressed uses it to choose between the save prompt and leaving directly.
     */
    boolean hasEdits = false;
    /**
     * Shared by all five close buttons; it tells them apart by identity against the stored button
     * fields and hides only the matching drawer, leaving any other drawer as it is.
     */
    View.OnClickListener closeDrawerListener = new View.OnClickListener() {

        public void onClick(View v) {
            clearActiveSticker();
            if (v == closeBackgroundButton) {
                if (backgroundDrawer.getVisibility() == View.VISIBLE) {
                    backgroundDrawer.setVisibility(View.GONE);
                }
            } else if (v == closeBorderButton) {
                if (borderDrawer.getVisibility() == View.VISIBLE) {
                    borderDrawer.setVisibility(View.GONE);
                }
            } else if (v == closeStickerButton) {
                if (stickerDrawer.getVisibility() == View.VISIBLE) {
                    stickerDrawer.setVisibility(View.GONE);
                }
            } else if (v == closeBgColorButton) {
                if (bgColorDrawer.getVisibility() == View.VISIBLE) {
                    bgColorDrawer.setVisibility(View.GONE);
                }
            } else if (v == closeEffectButton) {
                if (effectDrawer.getVisibility() == View.VISIBLE) {
                    effectDrawer.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Drawers are closed and the active sticker leaves edit mode before SaveTask captures
     * mainLayout, so the capture shows the sticker out of its edit state.
     */
    View.OnClickListener saveButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                clearActiveSticker();
                hideAllLayoutViews(null);
                new SaveTask().execute(mainLayout);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };
    /**
     * Quality and format are passed unchanged to AppUtils.saveBitmap by SaveTask.
     */
    private int saveQuality = 100;
    private String saveFormat = "png";
    /**
     * Fixed when the activity instance is created, from seconds since the epoch, so every save
     * from one editor session reuses the same name. Example: 5,432,100 ms divided by 1000 gives
     * the suffix 5432.
     */
    private String saveFileName = "Bike Photo Editor_" + System.currentTimeMillis() / 1000L;

    View.OnClickListener stickerButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            registerUserAction();
            clearActiveSticker();
            hideAllLayoutViews(stickerDrawer);
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            } else {
                stickerDrawer.setVisibility(View.VISIBLE);
            }
        }
    };

    View.OnClickListener borderButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            registerUserAction();
            clearActiveSticker();
            hideAllLayoutViews(borderDrawer);
            if (borderDrawer.getVisibility() == View.VISIBLE) {
                borderDrawer.setVisibility(View.GONE);
            } else {
                borderDrawer.setVisibility(View.VISIBLE);
            }
        }
    };

    View.OnClickListener backgroundButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            registerUserAction();
            clearActiveSticker();
            hideAllLayoutViews(backgroundDrawer);
            if (backgroundDrawer.getVisibility() == View.VISIBLE) {
                backgroundDrawer.setVisibility(View.GONE);
            } else {
                backgroundDrawer.setVisibility(View.VISIBLE);
            }
        }
    };

    View.OnClickListener bgColorButtonListener = new View.OnClickListener() {

        public void onClick(View v) {
            registerUserAction();
            clearActiveSticker();
            hideAllLayoutViews(bgColorDrawer);
            if (bgColorDrawer.getVisibility() == View.VISIBLE) {
                bgColorDrawer.setVisibility(View.GONE);
            } else {
                bgColorDrawer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Setup order matters: imageLoader must exist before initViews hands it to the adapters, and
     * initViews must create the adapters before the load methods fill them through setItems.
     * loadAds and initAds are called only when the network is available at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to set the fullscreen flag is logged and setup continues with the normal
            // window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "MainActivity Init", ex);
        }
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // No intent, no extras or no cropp_path key all end the activity before any view or list
        // is set up, so none of the fields below are initialised in that case.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("cropp_path"))
            finish();
        else {

            croppPath = getIntent().getExtras().getString("cropp_path");
            // image_path is optional; when absent imagePath stays null and croppPath serves as the
            // source for crop and eraser.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_path"))
                imagePath = getIntent().getExtras().getString("image_path");


            ErrorLogger.debug(logTag, "cropp_path::" + croppPath);
            Analytics.trackScreen(getActivity(), "Dashboard");

            initImageLoader();
            initViews();
            loadStickers();
            loadTattoos();
            loadFilters();
            loadBorders();
            loadBackgrounds();
            loadColors();
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadAds();
                initAds();
            }
        }
    }

    /**
     * On failure imageLoader stays null, and that null is what the adapters built in initViews
     * then receive.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Finds every view, wires each button to its listener, builds the horizontal lists with their
     * adapters, and finally turns croppPath into the first foreground. All drawers start GONE, so
     * the first tap on a drawer button shows it.
     */
    private void initViews() {

        mainLayout = findViewById(R.id.frameMainLayout);
        foregroundImage = findViewById(R.id.img_main_fg);
        backgroundImage = findViewById(R.id.img_main_bg);


        ImageView button = findViewById(R.id.img_rate);
        button.setOnClickListener(rateButtonListener);

        button = findViewById(R.id.img_save);
        button.setOnClickListener(saveButtonListener);

        button = findViewById(R.id.img_add_tattoos);
        button.setOnClickListener(tattooButtonListener);

        button = findViewById(R.id.img_add_eraser);
        button.setOnClickListener(eraserButtonListener);


        button = findViewById(R.id.img_add_phoho);
        button.setOnClickListener(photoButtonListener);

        button = findViewById(R.id.img_crop_photo);
        button.setOnClickListener(cropButtonListener);

        button = findViewById(R.id.img_add_text);
        button.setOnClickListener(textButtonListener);

        button = findViewById(R.id.img_add_effects);
        button.setOnClickListener(effectsButtonListener);

        effectDrawer = findViewById(R.id.effect_drawer);
        effectDrawer.setVisibility(View.GONE);

        closeEffectButton = findViewById(R.id.img_close_effect);
        closeEffectButton.setOnClickListener(closeDrawerListener);

        RecyclerView effectList = findViewById(R.id.list_filters);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        effectList.setLayoutManager(horizontalLayoutManager);
        filterAdapter = new FilterAdapter(getActivity(), imageLoader);
        effectList.setAdapter(filterAdapter);
        filterAdapter.setOnItemClickListener(new FilterAdapter.FilterClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The item's position, not its tag, picks the filter, so entry N of filters.json
                // must line up with case N of applyFilter; the tag only has to be a non-empty
                // string. Example: tapping the fifth entry (position 4) runs OIL with 10.
                String filterCommand = (String) v.getTag();
                if (filterCommand != null && filterCommand.length() != 0) {
                    try {
                        hasEdits = true;
                        new FilterTask(position).execute();
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            }
        });

        button = findViewById(R.id.img_add_sticker);
        button.setOnClickListener(stickerButtonListener);

        stickerDrawer = findViewById(R.id.sticker_drawer);
        stickerDrawer.setVisibility(View.GONE);

        closeStickerButton = findViewById(R.id.img_close_sticker);
        closeStickerButton.setOnClickListener(closeDrawerListener);

        RecyclerView stickerList = findViewById(R.id.list_sticker);
        LinearLayoutManager horizontalLayoutManager1 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        stickerList.setLayoutManager(horizontalLayoutManager1);
        stickerAdapter = new StickerAdapter(getActivity(), imageLoader);
        stickerList.setAdapter(stickerAdapter);
        stickerAdapter.setOnItemClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // A non-empty tag is the image URI passed to addSticker with isSticker true, so
                // stickers from this list are added directly and never go through the cutout
                // dialog.
                String sticker_path = (String) v.getTag();
                if (sticker_path != null && sticker_path.length() != 0) {
                    addSticker(sticker_path, true);
                }
            }
        });

        button = findViewById(R.id.img_add_border);
        button.setOnClickListener(borderButtonListener);

        borderDrawer = findViewById(R.id.layout_outline);
        borderDrawer.setVisibility(View.GONE);

        closeBorderButton = findViewById(R.id.img_close_border);
        closeBorderButton.setOnClickListener(closeDrawerListener);

        RecyclerView borderList = findViewById(R.id.list_border);
        LinearLayoutManager horizontalLayoutManager2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        borderList.setLayoutManager(horizontalLayoutManager2);
        borderAdapter = new BorderAdapter(getActivity(), imageLoader);
        borderList.setAdapter(borderAdapter);
        borderAdapter.setOnItemClickListener(new BorderAdapter.BorderClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The border tag is an image URI whose bitmap becomes mainLayout's foreground
                // through loadOverlay; each pick replaces the previous border.
                String filterCommand = (String) v.getTag();
                if (filterCommand != null && filterCommand.length() != 0) {
                    loadOverlay(filterCommand);
                }
            }
        });


        button = findViewById(R.id.img_add_bg_color);
        button.setOnClickListener(bgColorButtonListener);

        bgColorDrawer = findViewById(R.id.bg_color_drawer);
        bgColorDrawer.setVisibility(View.GONE);

        closeBgColorButton = findViewById(R.id.img_close_bg_color);
        closeBgColorButton.setOnClickListener(closeDrawerListener);

        RecyclerView bgColorList = findViewById(R.id.list_bg_color);
        LinearLayoutManager horizontalLayoutManager3 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bgColorList.setLayoutManager(horizontalLayoutManager3);
        bgColorAdapter = new ColorAdapter(getActivity());
        bgColorList.setAdapter(bgColorAdapter);
        bgColorAdapter.setOnItemClickListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The tag is a color string from R.array.colorArray; Color.parseColor throws
                // IllegalArgumentException for text it cannot parse, which the catch swallows and
                // the background stays as it was. Example: "#FF0000" gives 0xFFFF0000, and a
                // bitmap of that color becomes the background.
                String color_hash = (String) v.getTag();
                if (color_hash != null && color_hash.length() != 0) {
                    ErrorLogger.debug(logTag, "check in textcolor text" + position);
                    try {
                        int color_code = Color.parseColor(color_hash);
                        Bitmap bitmap = AppUtils.createColorBitmap(color_code);
                        setBackgroundBitmap(bitmap);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });


        button = findViewById(R.id.img_add_bg_background);
        button.setOnClickListener(backgroundButtonListener);

        backgroundDrawer = findViewById(R.id.layout_background);
        backgroundDrawer.setVisibility(View.GONE);

        closeBackgroundButton = findViewById(R.id.img_close_background);
        closeBackgroundButton.setOnClickListener(closeDrawerListener);

        RecyclerView backgroundList = findViewById(R.id.list_background);
        LinearLayoutManager horizontalLayoutManager4 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        backgroundList.setLayoutManager(horizontalLayoutManager4);
        backgroundAdapter = new BackgroundAdapter(getActivity(), imageLoader);
        backgroundList.setAdapter(backgroundAdapter);
        backgroundAdapter.setOnItemClickListener(new BackgroundAdapter.BackgroundClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The tag is an image URI that loadBackgroundImage fetches and shows behind the
                // foreground photo.
                String file_path = (String) v.getTag();
                if (file_path != null && file_path.length() != 0) {
                    loadBackgroundImage(file_path);
                }
            }
        });

        stickerEditLayout = findViewById(R.id.img_sticker_edit);
        // The view container and the stickerViews list are cleared together so they start in step.
        stickerEditLayout.removeAllViews();
        stickerViews.clear();

        try {
            // Builds the first foreground: delete the old internal copy, decode croppPath, rewrite
            // it as PNG under foregroundFileName, then load it back through its file URI. If
            // decoding returns null nothing is shown and no message appears; exceptions are only
            // printed.
            deleteInternalFile(foregroundFileName);
            Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(getActivity(), croppPath, "png");
            if (bitmap != null) {
                String sPath = saveBitmapToFile(bitmap, foregroundFileName);
                String file_path = "file:///" + sPath;
                loadPhotoImage(file_path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a single ProgressLoader. Hiding before any show is a no-op because progressView is
     * still null.
     */
    private void showProgress(boolean show) {
        // Every failure in showing or dismissing is logged and swallowed, so progress display
        // cannot interrupt the caller's flow.
        try {
            if (show) {
                try {
                    if (progressView == null)
                        progressView = new ProgressLoader(getActivity());
                    progressView.setColor(R.color.loader);
                    progressView.run();
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

            } else {
                try {
                    if (progressView != null)
                        progressView.dismiss();
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Dismisses the prompt if it is showing, cancels it and drops the reference, so
     * showSaveChangesDialog builds a fresh dialog each time and two prompts do not stack.
     */
    private void dismissSaveDialog() {
        try {

            if (saveDialog != null) {
                if (saveDialog.isShowing())
                    saveDialog.dismiss();

                saveDialog.cancel();
                saveDialog = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Opens the gallery directly when isPermissionGranted reports true; otherwise it requests
     * permission with AppConstants.PERMISSION_REQUEST_CODE and the gallery is opened later from
     * onRequestPermissionsResult.
     */
    private void pickImageWithPermission() {
        if (isPermissionGranted())
            openGallery();
        else
            requestPermission(AppConstants.PERMISSION_REQUEST_CODE);
    }

    /**
     * Results for other request codes are ignored; if the permission is still missing nothing
     * happens and the user has to tap the photo button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConstants.PERMISSION_REQUEST_CODE) {
            // The grant is re-checked through isPermissionGranted instead of reading grantResults.
            if (isPermissionGranted())
                openGallery();
        }
    }

    /**
     * Reached from Back when there are unsaved edits. Save runs SaveTask on mainLayout, Discard
     * finishes the activity without saving, and cancelling the dialog leaves the editor open with
     * hasEdits still set.
     */
    public void showSaveChangesDialog() {
        try {
            dismissSaveDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.save_changes);
            builder.setMessage(R.string.save_changes_msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.save));
                        new SaveTask().execute(mainLayout);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                }
            });
            builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Dashboard", getString(R.string.discard));
                        getActivity().finish();
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }

                }
            });
            saveDialog = builder.create();
            saveDialog.show();
            // getButton returns the dialog's buttons only once it has been shown, which is why the
            // colors are applied after show().
            saveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            saveDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * With a target, every other visible drawer is hidden and the target keeps its state so the
     * caller can toggle it; with null, all five are hidden. Example:
     * hideAllLayoutViews(borderDrawer) hides an open sticker drawer but leaves borderDrawer
     * untouched.
     */
    public void hideAllLayoutViews(View targetView) {
        if (targetView != null) {

            if (targetView != borderDrawer && borderDrawer.getVisibility() == View.VISIBLE) {
                borderDrawer.setVisibility(View.GONE);
            }
            if (targetView != stickerDrawer && stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (targetView != bgColorDrawer && bgColorDrawer.getVisibility() == View.VISIBLE) {
                bgColorDrawer.setVisibility(View.GONE);
            }
            if (targetView != backgroundDrawer && backgroundDrawer.getVisibility() == View.VISIBLE) {
                backgroundDrawer.setVisibility(View.GONE);
            }
            if (targetView != effectDrawer && effectDrawer.getVisibility() == View.VISIBLE) {
                effectDrawer.setVisibility(View.GONE);
            }
        } else {
            if (borderDrawer.getVisibility() == View.VISIBLE) {
                borderDrawer.setVisibility(View.GONE);
            }
            if (stickerDrawer.getVisibility() == View.VISIBLE) {
                stickerDrawer.setVisibility(View.GONE);
            }
            if (bgColorDrawer.getVisibility() == View.VISIBLE) {
                bgColorDrawer.setVisibility(View.GONE);
            }
            if (backgroundDrawer.getVisibility() == View.VISIBLE) {
                backgroundDrawer.setVisibility(View.GONE);
            }
            if (effectDrawer.getVisibility() == View.VISIBLE) {
                effectDrawer.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Each press closes at most one drawer, checked in the order border, sticker, bg color,
     * background, effect; only with all closed does it prompt to save when hasEdits is set, or
     * return RESULT_CANCELED and leave. Example: with stickers and effects both open, the first
     * press closes stickers and the second closes effects.
     */
    @Override
    public void onBackPressed() {
        if (borderDrawer.getVisibility() == View.VISIBLE) {
            borderDrawer.setVisibility(View.GONE);
        } else if (stickerDrawer.getVisibility() == View.VISIBLE) {
            stickerDrawer.setVisibility(View.GONE);
        } else if (bgColorDrawer.getVisibility() == View.VISIBLE) {
            bgColorDrawer.setVisibility(View.GONE);
        } else if (backgroundDrawer.getVisibility() == View.VISIBLE) {
            backgroundDrawer.setVisibility(View.GONE);
        } else if (effectDrawer.getVisibility() == View.VISIBLE) {
            effectDrawer.setVisibility(View.GONE);
        } else if (hasEdits) {
            clearActiveSticker();
            showSaveChangesDialog();
        } else {

            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * One list per category name, filled by loadTattoos and shown one at a time in the tattoo
     * dialog's grid; the bike list is what the dialog shows first.
     */
    private ArrayList<TattoosData> flowerTattoos = new ArrayList<>();
    private ArrayList<TattoosData> animalTattoos = new ArrayList<>();
    private ArrayList<TattoosData> butterflyTattoos = new ArrayList<>();
    private ArrayList<TattoosData> loveTattoos = new ArrayList<>();
    private ArrayList<TattoosData> dragonTattoos = new ArrayList<>();
    private ArrayList<TattoosData> skullTattoos = new ArrayList<>();
    private ArrayList<TattoosData> anchorTattoos = new ArrayList<>();
    private ArrayList<TattoosData> weaponTattoos = new ArrayList<>();
    private ArrayList<TattoosData> kanjiTattoos = new ArrayList<>();
    private ArrayList<TattoosData> tribalTattoos = new ArrayList<>();
    private ArrayList<TattoosData> cultureTattoos = new ArrayList<>();
    private ArrayList<TattoosData> otherTattoos = new ArrayList<>();
    private ArrayList<TattoosData> beardTattoos = new ArrayList<>();
    private ArrayList<TattoosData> capTattoos = new ArrayList<>();
    private ArrayList<TattoosData> hairstyleTattoos = new ArrayList<>();
    private ArrayList<TattoosData> moustacheTattoos = new ArrayList<>();
    private ArrayList<TattoosData> spectacleTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlCapTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlGogglesTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlCrownTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlHairstyleTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlJewelryTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlEmojisTattoos = new ArrayList<>();
    private ArrayList<TattoosData> girlBlouseTattoos = new ArrayList<>();
    private ArrayList<TattoosData> bikeTattoos = new ArrayList<>();

    /**
     * Reads tattooseffects.json into a TattoosCategory and sorts its entries into the category
     * lists by category_name; names matching none of the listed categories are dropped. The same
     * sorting then runs over the stored meta_data string, so within each category the asset's
     * entries come before those from meta_data.
     */
    private void loadTattoos() {
        String response = readAssetText("tattooseffects.json");
        if (response != null && response.length() > 0) {
            ErrorLogger.debug(logTag, "loadtattooss response:" + response);
            Type listType = new TypeToken<TattoosCategory>() {
            }.getType();
            Gson gson = new Gson();
            TattoosCategory tattoosCategoryList = gson.fromJson(response, listType);

            if (tattoosCategoryList != null && tattoosCategoryList.tattoosDatas != null && !tattoosCategoryList.tattoosDatas.isEmpty()) {
                ErrorLogger.debug(logTag, "tattoosCategoryList:" + tattoosCategoryList.tattoosDatas.size());
                // An entry goes into the first category whose name matches, ignoring case, so
                // "Dragon" and "DRAGON" both land in dragonTattoos.
                for (int i = 0; i < tattoosCategoryList.tattoosDatas.size(); i++) {
                    if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("dragon"))
                        dragonTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("love"))
                        loveTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("butterfly"))
                        butterflyTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("flower"))
                        flowerTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("animals"))
                        animalTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("skull"))
                        skullTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("anchor"))
                        anchorTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("weapon"))
                        weaponTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("kanji"))
                        kanjiTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("tribal"))
                        tribalTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("culture"))
                        cultureTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("other"))
                        otherTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("beard"))
                        beardTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("cap"))
                        capTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("hairstyle"))
                        hairstyleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("moustache"))
                        moustacheTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("spectacle"))
                        spectacleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_cap"))
                        girlCapTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_goggles"))
                        girlGogglesTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_crown"))
                        girlCrownTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_hairstyle"))
                        girlHairstyleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_jewelry"))
                        girlJewelryTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_emojis"))
                        girlEmojisTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_blouse"))
                        girlBlouseTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                    else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("bike"))
                        bikeTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                }
            }

        }


        // meta_data is read from stored app data with an empty default and used only when online
        // and non-empty. org.json first checks that it parses and holds a non-null tattoos_effects
        // key, then Gson parses the same string as a MetaDataCategory; a string org.json rejects
        // is caught as JSONException before Gson sees it.
        if (AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
            String metaDataResponse = AppUtils.getString(getActivity(), "meta_data", "");
            ErrorLogger.debug(logTag, "meta_data:" + metaDataResponse);
            try {
                JSONObject metaDataObject = new JSONObject(metaDataResponse);
                if (!metaDataObject.isNull("tattoos_effects")) {
                    Type listType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    Gson gson = new Gson();
                    MetaDataCategory tattoosCategoryList = gson.fromJson(metaDataResponse, listType);

                    if (tattoosCategoryList != null && tattoosCategoryList.tattoosDatas != null && !tattoosCategoryList.tattoosDatas.isEmpty()) {
                        ErrorLogger.debug(logTag, "tattoosCategoryList:" + tattoosCategoryList.tattoosDatas.size());

                        for (int i = 0; i < tattoosCategoryList.tattoosDatas.size(); i++) {
                            // Same mapping as the asset loop; these entries are appended after the
                            // asset's within each list.
                            if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("dragon"))
                                dragonTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("love"))
                                loveTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("butterfly"))
                                butterflyTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("flower"))
                                flowerTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("animals"))
                                animalTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("skull"))
                                skullTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("anchor"))
                                anchorTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("weapon"))
                                weaponTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("kanji"))
                                kanjiTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("tribal"))
                                tribalTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("culture"))
                                cultureTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("other"))
                                otherTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("beard"))
                                beardTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("cap"))
                                capTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("hairstyle"))
                                hairstyleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("moustache"))
                                moustacheTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("spectacle"))
                                spectacleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_cap"))
                                girlCapTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_goggles"))
                                girlGogglesTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_crown"))
                                girlCrownTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_hairstyle"))
                                girlHairstyleTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_jewelry"))
                                girlJewelryTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_emojis"))
                                girlEmojisTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("girl_blouse"))
                                girlBlouseTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                            else if (tattoosCategoryList.tattoosDatas.get(i).category_name.equalsIgnoreCase("bike"))
                                bikeTattoos.add(tattoosCategoryList.tattoosDatas.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Tracks every StickerView currently in stickerEditLayout; the delete callback removes a
     * sticker from both this list and the layout.
     */
    private ArrayList<View> stickerViews = new ArrayList<>();
    /**
     * Connects CutoutDialog back to this screen: a finished cutout becomes a sticker, and a color
     * request opens the color picker whose OK applies the choice to cutoutDialog.
     */
    CutoutListener cutoutListener = new CutoutListener() {
        @Override
        public void onCutoutDone(Bitmap bitmap) {
            addBitmapSticker(bitmap);

        }

        @Override
        public void onColorPickRequested() {

            showColorPicker();
        }
    };

    /**
     * Wraps a bitmap in a StickerView that fills stickerEditLayout centered, records it in
     * stickerViews, and makes it the active sticker, which takes edit mode away from the previous
     * one. A null bitmap is ignored and hasEdits is left unchanged.
     */
    public void addBitmapSticker(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                hasEdits = true;

                final StickerView sticker = new StickerView(this);
                sticker.setBitmap(bitmap);

                sticker.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onDeleteClick() {
                        stickerViews.remove(sticker);
                        stickerEditLayout.removeView(sticker);
                    }

                    // Moves edit mode from the current active sticker to the tapped one, so only
                    // the tapped sticker is in edit state afterwards.
                    @Override
                    public void onEdit(StickerView sticker) {
                        activeSticker.setInEdit(false);
                        activeSticker = sticker;
                        hasEdits = true;
                        activeSticker.setInEdit(true);

                    }
                });

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                stickerEditLayout.addView(sticker, layoutParams);
                stickerViews.add(sticker);
                setActiveSticker(sticker);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Turns off the old sticker's edit state before enabling the new one; with a null argument
     * activeSticker becomes null and the resulting exception is logged.
     */
    private void setActiveSticker(StickerView stickerView) {
        try {

            if (activeSticker != null)
                activeSticker.setInEdit(false);
            activeSticker = stickerView;
            activeSticker.setInEdit(true);

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Drops edit mode but keeps the reference, so a later setActiveSticker or onEdit still finds
     * the previous sticker to switch off. Called before most other actions so edit handles are off
     * when another tool starts.
     */
    public void clearActiveSticker() {
        if (activeSticker != null)
            activeSticker.setInEdit(false);
    }


    /**
     * Loads sticker_path asynchronously with progress shown; on success isSticker true adds the
     * bitmap directly and false opens the cutout dialog with it. Failure or cancellation only
     * hides the progress, and a null loaded image adds nothing.
     */
    public void addSticker(String sticker_path, boolean isSticker) {
        ErrorLogger.debug(logTag, "sticker_path:" + sticker_path);

        imageLoader.loadImage(sticker_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showProgress(false);
                if (loadedImage != null) {
                    ErrorLogger.debug(logTag, " photoImg.getHeight():" + loadedImage.getHeight());
                    ErrorLogger.debug(logTag, "photoImg.getWidth():" + loadedImage.getWidth());
                    if (isSticker) {
                        addBitmapSticker(loadedImage);
                    } else {
                        showCutoutDialog(loadedImage);
                    }

                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }
        });
    }


    /**
     * Opens a flower-style picker starting at white with density 12. OK dismisses it and hands the
     * color to the current cutoutDialog if one exists; Cancel only dismisses, and live color
     * changes are not applied anywhere.
     */
    public void showColorPicker() {
        try {
            ColorPickerBuilder.with(getActivity())
                    .setTitle("Choose color")
                    .setInitialColor(Color.WHITE)
                    .setStyle(ColorPickerView.PickerStyle.FLOWER)
                    .setDensity(12)
                    .setOnColorChangeListener(new ColorChangeListener() {
                        @Override
                        public void onColorChanged(int selectedColor) {

                        }
                    })
                    .setPositiveButton("ok", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int selectedColor, Integer[] allColors) {
                            dialog.dismiss();
                            if (cutoutDialog != null) {
                                cutoutDialog.applyColor(selectedColor);
                            }
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Replaces cutoutDialog with a new non-cancelable dialog for the bitmap; the dialog reports
     * back through cutoutListener, and construction or show failures are only printed.
     */
    public void showCutoutDialog(Bitmap bitmap) {
        try {
            cutoutDialog = new CutoutDialog(this, bitmap, cutoutListener);
            cutoutDialog.setCancelable(false);
            cutoutDialog.show();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into a buffer sized from available() and decodes it as UTF-8; on
     * IOException it returns null, which every caller here treats the same as an empty file.
     */
    public String readAssetText(String json_name) {
        String dataString = null;
        try {
            InputStream is = getActivity().getAssets().open(json_name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            dataString = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return dataString;
    }

    /**
     * Sticker URIs from stickers.json followed by any stickers from meta_data; the sticker adapter
     * receives this list.
     */
    ArrayList<String> stickerPaths = new ArrayList<>();

    /**
     * Asset entries first, then meta_data's stickers when online and the stickers key is present
     * and non-null. The list is appended to rather than cleared; onCreate is its only caller here.
     */
    private void loadStickers() {
        String response = readAssetText("stickers.json");
        if (response != null && response.length() > 0) {
            ErrorLogger.debug(logTag, "loadSticker response:" + response);
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> stickerArrayList = gson.fromJson(response, listType);
            if (stickerArrayList != null && !stickerArrayList.isEmpty()) {
                ErrorLogger.debug(logTag, "stickerArrayList:" + stickerArrayList.size());
                stickerPaths.addAll(stickerArrayList);
            }
        }


        if (AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
            String metaDataResponse = AppUtils.getString(getActivity(), "meta_data", "");
            ErrorLogger.debug(logTag, "meta_data:" + metaDataResponse);
            try {
                JSONObject metaDataObject = new JSONObject(metaDataResponse);
                // The key check only confirms presence; the entries come from Gson's stickersDatas
                // field, and an empty or missing list adds nothing.
                if (!metaDataObject.isNull("stickers")) {
                    Type listType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    Gson gson = new Gson();
                    MetaDataCategory stickerDatasList = gson.fromJson(metaDataResponse, listType);

                    if (stickerDatasList != null && stickerDatasList.stickersDatas != null && !stickerDatasList.stickersDatas.isEmpty()) {
                        ErrorLogger.debug(logTag, "stickerArrayList:" + stickerDatasList.stickersDatas.size());
                        stickerPaths.addAll(stickerDatasList.stickersDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter receives the list even when both sources were empty, which gives an empty
        // sticker drawer.
        stickerAdapter.setItems(stickerPaths);
    }


    /**
     * Rebuilds the tattoo picker on each call, dismissing any earlier instance first. The dialog
     * holds a three-column grid that starts on bikeTattoos, and each category button swaps the
     * adapter's list. If the dialog has no window nothing is wired and the dialog is not shown.
     */
    public void showTattooDialog(Context context) {

        if (tattooDialog != null) {
            tattooDialog.dismiss();
            tattooDialog = null;
        }
        // The translucent no-title theme together with the MATCH_PARENT layout below makes the
        // picker cover the whole editor.
        tattooDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        tattooDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tattooDialog.setContentView(R.layout.dialog_tattoos);

        Window window = tattooDialog.getWindow();
        if (window != null) {

            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            // Clears the blur-behind flag so content behind the translucent dialog is not blurred.
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            window.setAttributes(wlp);
            tattooDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            tattooDialog.setCanceledOnTouchOutside(false);

            RecyclerView list_pixel_style = window.findViewById(R.id.list_pixel_style);
            list_pixel_style.setHasFixedSize(true);
            list_pixel_style.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            final TattooAdapter tattooAdapter = new TattooAdapter(getActivity(), imageLoader);
            list_pixel_style.setAdapter(tattooAdapter);
            // The bike category is shown first on every opening, whichever category was viewed
            // last time.
            tattooAdapter.setItems(bikeTattoos);
            tattooAdapter.setOnItemClickListener(new TattooAdapter.TattooClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // The picker closes before the image loads. Tattoos whose frame_mode is
                    // DST_IN, ignoring case, go to the cutout dialog; all others, including a null
                    // frame_mode, become plain stickers. Entries with an empty image_url are
                    // ignored.
                    tattooDialog.dismiss();
                    TattoosData tattoosData = (TattoosData) v.getTag();
                    if (tattoosData != null) {
                        String image_path = tattoosData.image_url;
                        if (image_path != null && image_path.length() != 0) {

                            if (tattoosData.frame_mode != null && tattoosData.frame_mode.equalsIgnoreCase("DST_IN"))
                                addSticker(image_path, false);
                            else
                                addSticker(image_path, true);

                        }
                    }

                }
            });
            ImageView img_tattoos_dragon = window.findViewById(R.id.img_tattoos_dragon);
            ImageView img_tattoos_love = window.findViewById(R.id.img_tattoos_love);
            ImageView img_tattoos_butterfly = window.findViewById(R.id.img_tattoos_butterfly);
            ImageView img_tattoos_flower = window.findViewById(R.id.img_tattoos_flower);
            ImageView img_tattoos_animal = window.findViewById(R.id.img_tattoos_animal);
            ImageView img_tattoos_skull = window.findViewById(R.id.img_tattoos_skull);
            ImageView img_tattoos_anchor = window.findViewById(R.id.img_tattoos_anchor);
            ImageView img_tattoos_weapon = window.findViewById(R.id.img_tattoos_weapon);
            ImageView img_tattoos_kanji = window.findViewById(R.id.img_tattoos_kanji);
            ImageView img_tattoos_tribal = window.findViewById(R.id.img_tattoos_tribal);
            ImageView img_tattoos_culture = window.findViewById(R.id.img_tattoos_culture);
            ImageView img_tattoos_other = window.findViewById(R.id.img_tattoos_other);
            ImageView img_tattoos_beard = window.findViewById(R.id.img_tattoos_beard);
            ImageView img_tattoos_cap = window.findViewById(R.id.img_tattoos_cap);
            ImageView img_tattoos_hairstyle = window.findViewById(R.id.img_tattoos_hairstyle);
            ImageView img_tattoos_moustache = window.findViewById(R.id.img_tattoos_moustache);
            ImageView img_tattoos_spectacle = window.findViewById(R.id.img_tattoos_spectacle);
            ImageView img_tattoos_girl_goggles = window.findViewById(R.id.img_tattoos_girl_goggles);
            ImageView img_tattoos_girl_crown = window.findViewById(R.id.img_tattoos_girl_crown);
            ImageView img_tattoos_girl_hairstyle = window.findViewById(R.id.img_tattoos_girl_hairstyle);
            ImageView img_tattoos_girl_jewelry = window.findViewById(R.id.img_tattoos_girl_jewelry);
            ImageView img_tattoos_girl_emojis = window.findViewById(R.id.img_tattoos_girl_emojis);
            ImageView img_tattoos_girl_cap = window.findViewById(R.id.img_tattoos_girl_cap);
            ImageView img_tattoos_girl_blouse = window.findViewById(R.id.img_tattoos_girl_blouse);

            ImageView img_tattoos_bike = window.findViewById(R.id.img_tattoos_bike);


            // Each category button only swaps the adapter's list; the dialog stays open until an
            // item is picked.
            img_tattoos_bike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tattooAdapter.setItems(bikeTattoos);
                }
            });

            img_tattoos_girl_blouse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tattooAdapter.setItems(girlBlouseTattoos);
                }
            });

            img_tattoos_girl_cap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlCapTattoos);
                }
            });

            img_tattoos_girl_emojis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlEmojisTattoos);
                }
            });

            img_tattoos_girl_jewelry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlJewelryTattoos);
                }
            });

            img_tattoos_girl_hairstyle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlHairstyleTattoos);
                }
            });

            img_tattoos_girl_crown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlCrownTattoos);
                }
            });

            img_tattoos_girl_goggles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(girlGogglesTattoos);
                }
            });

            img_tattoos_spectacle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(spectacleTattoos);
                }
            });

            img_tattoos_moustache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(moustacheTattoos);
                }
            });

            img_tattoos_hairstyle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(hairstyleTattoos);
                }
            });

            img_tattoos_cap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(capTattoos);
                }
            });

            img_tattoos_beard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(beardTattoos);
                }
            });

            img_tattoos_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(otherTattoos);
                }
            });

            img_tattoos_culture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(cultureTattoos);
                }
            });

            img_tattoos_tribal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(tribalTattoos);
                }
            });

            img_tattoos_kanji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(kanjiTattoos);
                }
            });

            img_tattoos_weapon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(weaponTattoos);
                }
            });

            img_tattoos_anchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(anchorTattoos);
                }
            });

            img_tattoos_skull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(skullTattoos);
                }
            });
            img_tattoos_dragon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(dragonTattoos);
                }
            });
            img_tattoos_love.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(loveTattoos);
                }
            });

            img_tattoos_butterfly.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(butterflyTattoos);
                }
            });
            img_tattoos_flower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(flowerTattoos);
                }
            });
            img_tattoos_animal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUserAction();
                    tattooAdapter.setItems(animalTattoos);
                }
            });
            tattooDialog.show();
        }
    }

    /**
     * Evicts file_path from the memory and disk caches first, because every foreground reuses the
     * same internal file name and a cached copy would show the previous photo. The decoded bitmap
     * goes to setPhotoBitmap; failure and cancellation only hide progress.
     */
    private void loadPhotoImage(String file_path) {
        ErrorLogger.debug(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ErrorLogger.debug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageBitmap) {
                ErrorLogger.debug(logTag, "Image Loaded");
                showProgress(false);
                setPhotoBitmap(loadedImageBitmap);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * A new foreground resets filtering: originalBitmap and filteredBitmap become the same bitmap,
     * so the next filter starts from the new photo. A fresh MultiTouchListener routing to
     * touchListener is attached on each load; a null bitmap changes nothing.
     */
    private void setPhotoBitmap(Bitmap loadedImageBitmap) {
        if (loadedImageBitmap != null) {
            hasEdits = true;

            originalBitmap = loadedImageBitmap;
            filteredBitmap = originalBitmap;
            foregroundImage.setImageBitmap(originalBitmap);
            foregroundImage.setOnTouchListener(new MultiTouchListener(touchListener));
        }
    }

    /**
     * On a finger down on the foreground it marks the montage as edited and takes edit mode off
     * the active sticker; the UP and MOVE branches do nothing.
     */
    OnTouchCallback touchListener = new OnTouchCallback() {
        @Override
        public void onTouchEvent(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hasEdits = true;
                clearActiveSticker();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {

            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

            }
        }
    };


    /**
     * Routes child results by request code: 444 text sticker, 292 gallery pick, 393 crop, 888
     * eraser, 666 share screen, 108 tattoo, 222 connectivity retry. Progress is hidden first for
     * every code, so a loader left running when the child opened is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showProgress(false);
        if (requestCode == 444) {
            if (resultCode == RESULT_OK) {
                // text_path must be present and non-empty; a cancelled or empty result adds
                // nothing.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
                    String text_path = data.getStringExtra("text_path");
                    if (text_path != null && text_path.length() != 0) {
                        try {
                            // The text image is decoded straight from the returned file and added
                            // like any other sticker; BitmapFactory returns null for a file it
                            // cannot decode, and then nothing is added.
                            Bitmap bitmap = BitmapFactory.decodeFile(text_path);
                            if (bitmap != null) {
                                ErrorLogger.debug(logTag, "decodeFile getHeight is " + bitmap.getHeight());
                                ErrorLogger.debug(logTag, "decodeFile getHeight is " + bitmap.getWidth());
                                hasEdits = true;
                                addBitmapSticker(bitmap);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                }
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A URI that FilePathHelper cannot resolve leaves selectedFile as it was, so
                    // loadSelectedImage either reloads the earlier pick or shows the not-found
                    // message.
                    Uri tmp_fileUri = data.getData();
                    if (tmp_fileUri != null) {
                        ErrorLogger.debug(logTag, "tmp_fileUri : " + tmp_fileUri.getPath());
                        String selectedImagePath = FilePathHelper.getPath(getActivity(), tmp_fileUri);
                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            ErrorLogger.debug(logTag, "selectedImagePath : " + selectedImagePath);
                            selectedFile = new File(selectedImagePath);
                            ErrorLogger.debug(logTag, "fileUri : " + selectedFile.getAbsolutePath());
                        }
                    }
                }
                loadSelectedImage();
            }
        } else if (requestCode == 393) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("cropp_path") && data.getExtras().containsKey("image_path")) {
                        // The local croppPath shadows the field, so the field is updated through
                        // this.croppPath. Both paths must be present and non-empty, otherwise the
                        // result is ignored and the current foreground stays.
                        String croppPath = data.getStringExtra("cropp_path");
                        String imgPath = data.getStringExtra("image_path");
                        if (croppPath != null && croppPath.length() != 0 && imgPath != null && imgPath.length() != 0) {
                            ErrorLogger.debug(logTag, "cropp_path::" + croppPath);
                            ErrorLogger.debug(logTag, "image_path::" + imgPath);
                            try {
                                imagePath = imgPath;
                                this.croppPath = croppPath;
                                // Same rebuild as in initViews: delete the internal file, decode
                                // the cropped path, rewrite it as the fixed PNG and reload it with
                                // caches evicted.
                                deleteInternalFile(foregroundFileName);
                                Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(getActivity(), croppPath, "png");
                                if (bitmap != null) {
                                    String sPath = saveBitmapToFile(bitmap, foregroundFileName);
                                    String file_path = "file:///" + sPath;
                                    loadPhotoImage(file_path);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }
                }
            }
        } else if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    // Only RESULT_OK carrying a non-empty erase_path changes the foreground.
                    if (data.getExtras().containsKey("erase_path")) {
                        String erasePath = data.getStringExtra("erase_path");
                        if (erasePath != null && erasePath.length() != 0) {
                            ErrorLogger.debug(logTag, "erase_path::" + erasePath);
                            try {
                                // The erased image is decoded from erase_path and written into the
                                // fixed PNG file like any other foreground before being reloaded.
                                deleteInternalFile(foregroundFileName);

                                Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(getActivity(), erasePath, "png");

                                if (bitmap != null) {
                                    String sPath = saveBitmapToFile(bitmap, foregroundFileName);
                                    String file_path = "file:///" + sPath;
                                    loadPhotoImage(file_path);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 666) {
            // A RESULT_OK from the share screen ends the editor as well; other results leave it
            // open.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 108) {
            registerUserAction();
        } else if (requestCode == 222) {
            // Replaces any pending retry with one that runs 1000 ms later.
            handler.removeCallbacks(connectivityRetryTask);
            handler.postDelayed(connectivityRetryTask, 1000);
        }
    }

    /**
     * Clears its own pending posts, then calls loadAds only if the network is up; it does not
     * reschedule itself, so a device still offline gets no further retry from this runnable.
     */
    Runnable connectivityRetryTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(connectivityRetryTask);
            if (AppUtils.isNetworkAvailable(getActivity()))
                loadAds();
        }
    };

    /**
     * Pending retries are removed so no queued retry runs after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(connectivityRetryTask);
        super.onDestroy();
    }

    public void openGallery() {

        try {

            Intent intent = new Intent();

            intent.setType("image/*");

            intent.setAction(Intent.ACTION_GET_CONTENT);

            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivityForResult(intent, 292);

        } catch (Exception ex) {

            ErrorLogger.logException(ex);
        }
    }

    /**
     * The picked file becomes the new imagePath, so later crop and eraser sessions start from it,
     * and it is rewritten into the fixed PNG before display. A null or missing file shows a
     * message instead.
     */
    public void loadSelectedImage() {

        if (selectedFile != null && selectedFile.exists()) {
            imagePath = selectedFile.getAbsolutePath();
            ErrorLogger.debug(logTag, "image_path::" + imagePath);
            try {

                deleteInternalFile(foregroundFileName);

                Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(getActivity(), imagePath, "png");
                if (bitmap != null) {
                    String sPath = saveBitmapToFile(bitmap, foregroundFileName);
                    String file_path = "file:///" + sPath;
                    loadPhotoImage(file_path);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            messenger.showMessage(getActivity(), getString(R.string.Picture_not_exist_in_memory_card));
        }
    }


    /**
     * Border URIs from border.json followed by meta_data's border entries, in that order.
     */
    private ArrayList<String> borderPaths = new ArrayList<>();

    /**
     * Same two-source pattern as loadStickers, gated on a non-null border key in meta_data, and it
     * likewise appends without clearing the list first.
     */
    private void loadBorders() {
        String response = readAssetText("border.json");
        if (response != null && response.length() > 0) {
            ErrorLogger.debug(logTag, "loadBorder response:" + response);
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> borderArrayList = gson.fromJson(response, listType);
            if (borderArrayList != null && !borderArrayList.isEmpty()) {
                ErrorLogger.debug(logTag, "borderArrayList:" + borderArrayList.size());
                borderPaths.addAll(borderArrayList);
            }
        }


        if (AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
            String metaDataResponse = AppUtils.getString(getActivity(), "meta_data", "");
            ErrorLogger.debug(logTag, "meta_data:" + metaDataResponse);
            try {
                JSONObject metaDataObject = new JSONObject(metaDataResponse);
                // Entries come from Gson's bordersDatas field; an empty or missing list adds
                // nothing.
                if (!metaDataObject.isNull("border")) {
                    Type listType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    Gson gson = new Gson();
                    MetaDataCategory metaDataCategory = gson.fromJson(metaDataResponse, listType);

                    if (metaDataCategory != null && metaDataCategory.bordersDatas != null && !metaDataCategory.bordersDatas.isEmpty()) {
                        ErrorLogger.debug(logTag, "borderArrayList:" + metaDataCategory.bordersDatas.size());
                        borderPaths.addAll(metaDataCategory.bordersDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        borderAdapter.setItems(borderPaths);
    }

    private ArrayList<String> backgroundPaths = new ArrayList<>();

    /**
     * Clears backgroundPaths before filling it, so a repeated call replaces the list rather than
     * duplicating it; the asset and meta_data sources follow the sticker pattern with the
     * background key.
     */
    private void loadBackgrounds() {
        backgroundPaths.clear();

        String response = readAssetText("background.json");
        if (response != null && response.length() > 0) {
            ErrorLogger.debug(logTag, "loadBackgrounds response:" + response);
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> backgroundArrayList = gson.fromJson(response, listType);
            if (backgroundArrayList != null && !backgroundArrayList.isEmpty()) {
                ErrorLogger.debug(logTag, "backgroundArrayList:" + backgroundArrayList.size());
                backgroundPaths.addAll(backgroundArrayList);
            }
        }

        if (AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
            String metaDataResponse = AppUtils.getString(getActivity(), "meta_data", "");
            ErrorLogger.debug(logTag, "meta_data:" + metaDataResponse);
            try {
                JSONObject metaDataObject = new JSONObject(metaDataResponse);
                // Entries come from Gson's backgroundsDatas field; an empty or missing list adds
                // nothing.
                if (!metaDataObject.isNull("background")) {
                    Type listType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    Gson gson = new Gson();
                    MetaDataCategory backgroundsDatasList = gson.fromJson(metaDataResponse, listType);

                    if (backgroundsDatasList != null && backgroundsDatasList.backgroundsDatas != null && !backgroundsDatasList.backgroundsDatas.isEmpty()) {
                        ErrorLogger.debug(logTag, "backgroundArrayList:" + backgroundsDatasList.backgroundsDatas.size());
                        backgroundPaths.addAll(backgroundsDatasList.backgroundsDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        backgroundAdapter.setItems(backgroundPaths);
    }


    private ArrayList<String> colorNames = new ArrayList<>();

    /**
     * Colors come only from the R.array.colorArray string resource; each string is parsed with
     * Color.parseColor when its item is tapped.
     */
    private void loadColors() {

        colorNames.clear();
        String[] names = this.getResources().getStringArray(R.array.colorArray);
        Collections.addAll(colorNames, names);
        bgColorAdapter.setItems(colorNames);

    }

    /**
     * Evicts the URI from both caches, then loads it with progress shown; a decoded bitmap
     * replaces the background, while failure or cancellation leaves the old one.
     */
    private void loadBackgroundImage(String file_path) {
        ErrorLogger.debug(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ErrorLogger.debug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageBitmap) {
                ErrorLogger.debug(logTag, "Image Loaded");
                showProgress(false);
                setBackgroundBitmap(loadedImageBitmap);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * Shared by the background list and the color list; null is ignored, and a failure while
     * setting the image is reported with a short toast.
     */
    private void setBackgroundBitmap(Bitmap loadedImageBitmap) {
        if (loadedImageBitmap != null) {
            try {
                hasEdits = true;
                backgroundImage.setImageBitmap(loadedImageBitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), R.string.lbl_fail_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same cache-evicting load as the background, but the decoded bitmap goes to setOverlayBitmap.
     */
    private void loadOverlay(String file_path) {
        ErrorLogger.debug(logTag, "file_path:" + file_path);
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ErrorLogger.debug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageBitmap) {
                ErrorLogger.debug(logTag, "Image Loaded");
                showProgress(false);
                setOverlayBitmap(loadedImageBitmap);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * The border becomes mainLayout's foreground drawable, drawn above all of its children
     * including the stickers; each call replaces the previous border.
     */
    private void setOverlayBitmap(Bitmap loadedImageBitmap) {
        if (loadedImageBitmap != null) {
            try {
                hasEdits = true;
                // Built with the activity's resources so the drawable takes the screen density
                // into account.
                BitmapDrawable d = new BitmapDrawable(getResources(), loadedImageBitmap);
                mainLayout.setForeground(d);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Entries of filters.json in file order; an entry's index is the filter number FilterTask
     * receives.
     */
    private ArrayList<String> filterNames = new ArrayList<>();

    /**
     * Filters come only from the asset, with no meta_data source, so the list length and order are
     * fixed by filters.json.
     */
    private void loadFilters() {
        String response = readAssetText("filters.json");
        if (response != null && response.length() > 0) {
            ErrorLogger.debug(logTag, "loadFilters response:" + response);
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<String> filtersArrayList = gson.fromJson(response, listType);
            if (filtersArrayList != null && !filtersArrayList.isEmpty()) {
                ErrorLogger.debug(logTag, "filtersArrayList:" + filtersArrayList.size());
                filterNames.addAll(filtersArrayList);
            }
        }
        filterAdapter.setItems(filterNames);
    }


    /**
     * Runs applyFilter off the main thread with progress shown. filterType 0 restores
     * originalBitmap; any other value filters originalBitmap rather than the previous result, so
     * filters do not stack. Example: choosing 6 (PIXELATE) after 4 (OIL) shows a pixelated
     * original, not a pixelated oil painting.
     */
    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {

        int filterType = 0;

        FilterTask(int filterType) {
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * An exception from the filter is logged and the previous filteredBitmap is returned, so
         * the view shows the last successful state again.
         */
        protected Bitmap doInBackground(Void... params) {

            try {
                if (this.filterType == 0) {
                    ErrorLogger.debug(logTag, "filter:: original");
                    filteredBitmap = originalBitmap;
                } else {
                    ErrorLogger.debug(logTag, "filter::not null");
                    filteredBitmap = applyFilter(originalBitmap, filterType);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return filteredBitmap;
        }


        /**
         * A null result, as when no foreground has loaded and position 0 is chosen, leaves the
         * view as it is.
         */
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            showProgress(false);
            if (result != null) {
                ErrorLogger.debug(logTag, "filter::applay");
                foregroundImage.setImageBitmap(result);
            } else {
                ErrorLogger.debug(logTag, "filter::not applay");
            }
        }
    }


    // Unknown filter types leave the bitmap unchanged.
    private Bitmap applyFilter(Bitmap original, int filterType) {
        Bitmap result = original;
        switch (filterType) {
            case 1:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.GRAY);
                break;
            case 2:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.RELIEF);
                break;
            case 3:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.AVERAGE_BLUR, 9);
                break;
            case 4:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.OIL, 10);
                break;
            case 5:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.NEON, 200, 50, 100);
                break;
            case 6:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.PIXELATE, 9);
                break;
            case 7:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.TV);
                break;
            case 8:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.INVERT);
                break;
            case 9:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.BLOCK);
                break;
            case 10:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.OLD);
                break;
            case 11:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.SHARPEN);
                break;
            case 12:
                // Passes the bitmap's middle point and the smaller half-dimension. Example: an
                // 800x600 bitmap gives 400, 300 and 300.
                int w = original.getWidth();
                int h = original.getHeight();
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.LIGHT, w / 2, h / 2, Math.min(w / 2, h / 2));
                break;
            case 13:
                // Integer arithmetic runs before widening to double. Example: width 1001 gives
                // 1001 / 2 = 500, 500 * 95 = 47500, / 100 = 475, then 475.0.
                double radius = original.getWidth() / 2 * 95 / 100;
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.LOMO, radius);
                break;
            case 14:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.HDR);
                break;
            case 15:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.GAUSSIAN_BLUR, 1.2);
                break;
            case 16:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.SOFT_GLOW, 0.6);
                break;
            case 17:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.SKETCH);
                break;
            case 18:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.MOTION_BLUR, 5, 1);
                break;
            case 19:
                result = ImageFilter.applyFilter(original, ImageFilter.Filter.GOTHAM);
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Renders mainLayout with AppUtils.captureView and stores it through AppUtils.saveBitmap using
     * the fixed name, quality and format; the returned path drives the share screen.
     */
    private class SaveTask extends AsyncTask<FrameLayout, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * A null capture or any exception yields a null result, which onPostExecute treats as no
         * save: progress hides and no share screen opens.
         */
        protected String doInBackground(FrameLayout... params) {
            String result = null;
            try {
                // params[0] is mainLayout; both callers, the save button and the save prompt, pass
                // it.
                Bitmap bitmap = AppUtils.captureView(params[0]);
                if (bitmap != null)
                    result = AppUtils.saveBitmap(getActivity(), bitmap, saveFileName, saveQuality, saveFormat);
            } catch (Exception e) {
                ErrorLogger.logException(getActivity(), "SaveFilesTask", e);
            }
            return result;
        }


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                showProgress(false);
                // Cleared only once the save succeeded; after a failed save Back still asks.
                if (result != null && result.length() != 0) {
                    hasEdits = false;
                    // The share screen gets the saved path plus from_main and is opened under code
                    // 666, so a RESULT_OK from it finishes this editor too.
                    Intent shareImage = new Intent(getActivity(), ShareImageActivity.class);
                    shareImage.putExtra("image_uri", result);
                    shareImage.putExtra("from_main", true);
                    openActivityForResult(getActivity(), shareImage, 666);
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), R.string.lbl_failed_to_save, Toast.LENGTH_SHORT).show();
                ErrorLogger.logException(ex);
            }

        }
    }

    /**
     * Removes the named file from getFilesDir if present; the delete result is not checked, and
     * the following saveBitmapToFile opens the same name for writing, which truncates it anyway.
     */
    private void deleteInternalFile(String fileName) {
        try {
            File file = new File(getFilesDir(), fileName);
            if (file.exists())
                file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG into getFilesDir under fileName; PNG is lossless, so the quality
     * value 100 has no effect. A write failure is only printed, and the absolute path is still
     * returned and scanned, so callers receive the path whatever happened.
     */
    private String saveBitmapToFile(Bitmap bitmap, String fileName) {
        File file = new File(getFilesDir(), fileName);
        // try-with-resources closes the stream even when compress or the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // AppUtils.scanFile runs after every write attempt, including failed ones.
        AppUtils.scanFile(getActivity(), file);
        ErrorLogger.debug(logTag, "save_path:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

}
