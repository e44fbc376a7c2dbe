/*
 * Lets the user style a single line of text and return it as a PNG file path to the calling
 * screen. onCreate wires the buttons, the four drawers (font, color, shadow, texture) and the seek
 * bars, fills the font, color and texture lists, then paints the first gradient. The text view's
 * paint holds one shader at a time: applyTextColors puts in a two-stop LinearGradient,
 * applyBitmapShader puts in a tiled texture, and a shadow-color pick removes the shader for a
 * plain text color. Colors are kept as strings and parsed on every use, so each apply step sits in
 * a try block. The done button draws the preview layout into a bitmap, writes it to a file and
 * finishes with that file's absolute path as the "text_path" extra.
 */
package com.vallenia.photomontage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.modelsclass.MetaDataCategory;
import com.google.gson.Gson;
import com.vallenia.photomontage.adapters.ColorAdapter;
import com.vallenia.photomontage.adapters.FontAdapter;
import com.vallenia.photomontage.adapters.TextureAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.PlayStoreHelper;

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

public class AddTextActivity extends BaseActivity {

    /**
     * Runtime simple class name, used as the tag for every debug log in this activity.
     */
    private String logTag = getClass().getSimpleName();
    ImageLoader imageLoader;
    File textImageFile;
    /**
     * Font size in the units TextView.setTextSize takes, and also the y range of the gradient: it
     * runs from textSize to 2 × textSize pixels.
     */
    private int textSize = 30;
    /**
     * Set only by the two shadow seek bars; both start at 0 until one of those bars moves.
     */
    private int shadowOffsetX = 0, shadowOffsetY = 0;
    /**
     * useSameColor is false only while the multi-color box is checked. singleColorSelected picks
     * which color slot a tap in the color list writes to; unchecking the box resets it to true, so
     * whenever useSameColor is true picks go to textColor.
     */
    private boolean singleColorSelected = true, useSameColor = true;

    private ImageView doneButton, editTextButton, fontFaceButton, fontColorButton, fontShadowButton, fontTextureButton, fontStyleButton, singleColorButton, multiColorButton;
    private TextView textView;
    private FrameLayout textLayout;

    private CheckBox multiColorCheckBox;
    private LinearLayout fontDrawer, colorDrawer, shadowDrawer, textureDrawer;
    private ImageView closeFontButton, closeColorButton, closeShadowButton, closeTextureButton;

    private AlertDialog fontStyleDialog;
    private ArrayList<String> fontNames = new ArrayList<>();
    /**
     * Color strings from R.array.colorArray, parsed with Color.parseColor each time they are
     * drawn; a string it cannot parse throws and is caught by the caller.
     */
    private String textColor, multiColor, shadowColor;
    private ArrayList<String> colorList = new ArrayList<>();
    private ArrayList<String> textureList = new ArrayList<>();
    private TextureAdapter textureAdapter;
    com.android.progressview.ProgressLoader progressView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The full-screen flag is set before setContentView, and a failure there is only logged so
        // the screen still builds.
        super.onCreate(savedInstanceState);
        try {
            //set full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            ErrorLogger.logException(getActivity(), "AddTextActivity Init", e);
        }

        setContentView(R.layout.activity_text);

        // A transparent background with match-parent size makes the window fill the screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //hide action bar
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        Analytics.trackScreen(getActivity(), "TextView");

        // Must run before the texture adapter is built, because that adapter receives imageLoader.
        initImageLoader();

        ImageView rateButton = (ImageView) findViewById(R.id.img_rate);
        rateButton.setOnClickListener(rateClickListener);

        //toolbar
        doneButton = (ImageView) findViewById(R.id.img_done);

        //text preview
        textLayout = (FrameLayout) findViewById(R.id.textviewLayout);
        textView = (TextView) findViewById(R.id.textView);
        textView.setOnClickListener(toolbarClickListener);

        editTextButton = (ImageView) findViewById(R.id.img_edit_text);
        fontFaceButton = (ImageView) findViewById(R.id.img_font_face);
        fontColorButton = (ImageView) findViewById(R.id.img_font_color);
        fontShadowButton = (ImageView) findViewById(R.id.img_font_shadow);
        fontTextureButton = (ImageView) findViewById(R.id.img_font_texture);
        fontStyleButton = (ImageView) findViewById(R.id.img_font_style);


        //drawers
        fontDrawer = (LinearLayout) findViewById(R.id.font_drawer);
        colorDrawer = (LinearLayout) findViewById(R.id.color_drawer);
        shadowDrawer = (LinearLayout) findViewById(R.id.shadow_drawer);
        textureDrawer = (LinearLayout) findViewById(R.id.texture_drawer);

        closeFontButton = (ImageView) findViewById(R.id.img_close_font);
        closeFontButton.setOnClickListener(closeClickListener);

        closeColorButton = (ImageView) findViewById(R.id.img_close_color);
        closeColorButton.setOnClickListener(closeClickListener);

        closeShadowButton = (ImageView) findViewById(R.id.img_close_shadow);
        closeShadowButton.setOnClickListener(closeClickListener);

        closeTextureButton = (ImageView) findViewById(R.id.img_close_texture);
        closeTextureButton.setOnClickListener(closeClickListener);

        singleColorButton = (ImageView) findViewById(R.id.img_single_color);
        multiColorButton = (ImageView) findViewById(R.id.img_multi_color);

        //set listeners
        doneButton.setOnClickListener(toolbarClickListener);
        editTextButton.setOnClickListener(toolbarClickListener);
        fontFaceButton.setOnClickListener(toolbarClickListener);
        fontColorButton.setOnClickListener(toolbarClickListener);
        fontShadowButton.setOnClickListener(toolbarClickListener);
        fontTextureButton.setOnClickListener(toolbarClickListener);
        fontStyleButton.setOnClickListener(toolbarClickListener);
        singleColorButton.setOnClickListener(toolbarClickListener);
        multiColorButton.setOnClickListener(toolbarClickListener);

        //read font names
        try {
            fontNames.clear();
            // Every file under the assets "Fonts" folder becomes a list entry; on IOException the
            // list stays empty and the font drawer shows nothing.
            String[] list = getAssets().list("Fonts");
            Collections.addAll(fontNames, list);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //read colors
        colorList.clear();

        String[] colorCodes = getResources().getStringArray(R.array.colorArray);
        Collections.addAll(colorList, colorCodes);

        RecyclerView fontFaceList = (RecyclerView) findViewById(R.id.list_font_face);
        fontFaceList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        FontAdapter fontAdapter = new FontAdapter(getActivity());
        fontFaceList.setAdapter(fontAdapter);
        fontAdapter.setOnItemClickListener(new FontAdapter.FontClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The tapped view's tag holds the font file name, which is read from the same
                // "Fonts/" asset folder listed above.
                String fontname = (String) v.getTag();
                if (fontname != null && fontname.length() != 0) {
                    try {
                        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Fonts/" + fontname);
                        textView.setTypeface(tf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        fontAdapter.setItems(fontNames);

        //initialize text color
        RecyclerView colorListView = (RecyclerView) findViewById(R.id.list_font_color);
        colorListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        ColorAdapter colorAdapter = new ColorAdapter(getActivity());
        colorListView.setAdapter(colorAdapter);
        colorAdapter.setOnItemClickListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The tag is a color string; empty or missing tags are ignored.
                String color = (String) v.getTag();
                if (color != null && color.length() != 0) {
                    ErrorLogger.debug(logTag, "check in textcolor text" + position);
                    try {
                        // The pick replaces one slot. In single-color mode both gradient stops
                        // take textColor; in multi mode textColor is the top stop and multiColor
                        // the bottom one.
                        if (singleColorSelected)
                            textColor = color;
                        else
                            multiColor = color;

                        if (useSameColor) {
                            applyTextColors(textColor, textColor);
                        } else {
                            applyTextColors(textColor, multiColor);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        colorAdapter.setItems(colorList);
        // Fixed indexes into the color array give the first text, second text and shadow colors;
        // the array needs at least 24 entries or get throws here.
        textColor = colorList.get(17);
        multiColor = colorList.get(23);

        //initialize shadow color
        RecyclerView shadowColorListView = (RecyclerView) findViewById(R.id.list_font_shadow_color);
        shadowColorListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        ColorAdapter shadowColorAdapter = new ColorAdapter(getActivity());
        shadowColorListView.setAdapter(shadowColorAdapter);
        shadowColorAdapter.setOnItemClickListener(new ColorAdapter.ColorClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String color = (String) v.getTag();
                if (color != null && color.length() != 0) {
                    try {
                        shadowColor = color;
                        // Removing the shader drops any gradient or texture, so the text is drawn
                        // in plain textColor with the new shadow until a color is picked again.
                        textView.getPaint().setShader(null);
                        // setShadowLayer takes (radius, dx, dy, color), so shadowOffsetY is used
                        // as the blur radius and shadowOffsetX as both offsets.
                        textView.setShadowLayer(shadowOffsetY, shadowOffsetX, shadowOffsetX, Color.parseColor(shadowColor));
                        textView.setTextColor(Color.parseColor(textColor));
                        textView.invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        shadowColorAdapter.setItems(colorList);
        shadowColor = colorList.get(16);

        //initialize texture list
        RecyclerView textureListView = (RecyclerView) findViewById(R.id.list_texture);
        textureListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // textureAdapter must exist before loadTextures runs near the end of onCreate, since that
        // method hands it the list.
        textureAdapter = new TextureAdapter(getActivity(), imageLoader);
        textureListView.setAdapter(textureAdapter);
        textureAdapter.setOnItemClickListener(new TextureAdapter.TextureClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                String url = (String) v.getTag();
                if (url != null && url.length() != 0) {
                    loadTextureImage(url);
                }
            }
        });

        SeekBar sbFontSize = (SeekBar) findViewById(R.id.seek_bar_font_size);
        sbFontSize.setOnSeekBarChangeListener(seekBarListener);

        SeekBar sbOpacity = (SeekBar) findViewById(R.id.seekBar_txt_opacity);
        sbOpacity.setOnSeekBarChangeListener(seekBarListener);

        SeekBar sbShadow = (SeekBar) findViewById(R.id.seekBar_txt_shadow);
        sbShadow.setOnSeekBarChangeListener(seekBarListener);

        SeekBar sbShadow2 = (SeekBar) findViewById(R.id.seekBar_txt_shadow_y);
        sbShadow2.setOnSeekBarChangeListener(seekBarListener);

        multiColorCheckBox = (CheckBox) findViewById(R.id.checkBox_multi_color);
        multiColorCheckBox.setOnClickListener(multiColorClickListener);

        // Fills textureList from the bundled JSON and, when online, from saved metadata, then
        // gives it to the adapter.
        loadTextures();

        // Ads are loaded only when a network is present at start; refreshRunnable later tries
        // again on its own check.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            initAds();
        }

        try {
            // Makes the first paint use a solid gradient of the default textColor, which also
            // tints the color buttons.
            singleColorSelected = true;
            applyTextColors(textColor, textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // With no network a message is shown instead of opening the store page.
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    Analytics.trackEvent(getActivity(), "Google Play Store", "TextView", getString(R.string.lbl_rate_us));
                    PlayStoreHelper.openStorePage(getActivity());
                } else {
                    dialogs.showMessage(getActivity(), getString(R.string.msg_connection_not_available));
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    };

    private void initImageLoader() {
        try {
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Passing true lazily creates one loader and reuses it on later calls; passing false dismisses
     * it if it exists. Errors are only logged.
     */
    private void setProgressVisible(boolean isAdd) {
        try {
            if (isAdd) {
                if (progressView == null)
                    progressView = new com.android.progressview.ProgressLoader(getActivity());
                progressView.setColor(R.color.loader);
                progressView.run();
            } else {
                if (progressView != null)
                    progressView.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reads the whole asset as UTF-8 text: the buffer is sized from available() and filled with a
     * single read. Returns null when the asset cannot be opened or read.
     */
    public String readAsset(String filename) {
        String content = null;
        try {
            InputStream is = getActivity().getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            content = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return content;
    }

    private void loadTextures() {
        //read assets
        String textureResponse = readAsset("texture.json");
        if (textureResponse != null && textureResponse.length() > 0) {
            ErrorLogger.debug(logTag, "loadTexture response:" + textureResponse);

            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();

            ArrayList<String> textureArrayList = new Gson().fromJson(textureResponse, listType);
            if (textureArrayList != null && !textureArrayList.isEmpty()) {
                ErrorLogger.debug(logTag, "textureArrayList:" + textureArrayList.size());
                textureList.addAll(textureArrayList);
            }
        }

        //saved meta data
        if (AppUtils.isNetworkAvailable(getActivity()) && AppUtils.getString(getActivity(), "meta_data", "").length() != 0) {
            String metaData = AppUtils.getString(getActivity(), "meta_data", "");
            ErrorLogger.debug(logTag, "meta_data:" + metaData);

            try {
                JSONObject jsonObject = new JSONObject(metaData);
                // The raw JSON is checked for a non-null "texture" key, then the whole text is
                // parsed again with Gson into MetaDataCategory, and its textureDatas list is
                // appended after the bundled entries, duplicates included.
                if (!jsonObject.isNull("texture")) {
                    Type type = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    MetaDataCategory metaTextureCategory = new Gson().fromJson(metaData, type);
                    if (metaTextureCategory != null && metaTextureCategory.textureDatas != null && !metaTextureCategory.textureDatas.isEmpty()) {
                        ErrorLogger.debug(logTag, "textureArrayList:" + metaTextureCategory.textureDatas.size());
                        textureList.addAll(metaTextureCategory.textureDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Called even when both sources gave nothing, so the adapter then shows an empty list.
        textureAdapter.setItems(textureList);
    }

    /**
     * Removes the path from the memory and disk caches before loading. The spinner is shown on
     * start and hidden on failure, cancel and success. On success the bitmap replaces any gradient
     * shader.
     */
    private void loadTextureImage(String file_path) {
        ErrorLogger.debug(logTag, "file_path:" + file_path);
        // Clearing both caches first makes every pick load the image again from its source instead
        // of reusing a cached copy.
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingStarted");
                setProgressVisible(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ErrorLogger.debug(logTag, "onLoadingFailed");
                setProgressVisible(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ErrorLogger.debug(logTag, "Image Loaded");
                setProgressVisible(false);
                applyBitmapShader(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingCancelled");
                setProgressVisible(false);
            }
        });
    }

    /**
     * REPEAT on both axes tiles the bitmap over the whole text; a null bitmap leaves the current
     * shader in place.
     */
    private void applyBitmapShader(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                BitmapShader shader = new BitmapShader(
                        bitmap,
                        Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT);
                textView.getPaint().setShader(shader);
                textView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * color1 is the top stop and color2 the bottom one. The color-button tints follow the fields,
     * not the arguments: the second button is white while useSameColor is true and shows
     * multiColor otherwise.
     */
    public void applyTextColors(String color1, String color2) {
        try {

            if (useSameColor) {
                singleColorButton.setImageResource(R.drawable.btn_color1);
                singleColorButton.setColorFilter(Color.parseColor(textColor));

                multiColorButton.setImageResource(R.drawable.btn_color2);
                multiColorButton.setColorFilter(Color.WHITE);
            } else {
                singleColorButton.setImageResource(R.drawable.btn_color1);
                singleColorButton.setColorFilter(Color.parseColor(textColor));

                multiColorButton.setImageResource(R.drawable.btn_color2);
                multiColorButton.setColorFilter(Color.parseColor(multiColor));
            }

            // Vertical gradient from y = textSize to y = 2 × textSize with CLAMP: at textSize 30,
            // rows above 30 px are color1, rows below 60 px are color2, and rows between blend. A
            // size change from the seek bar does not rebuild this shader; the new size is only
            // used on the next color apply.
            Shader shader = new LinearGradient(0, textSize * 1, 0, textSize * 2, new int[]{Color.parseColor(color1), Color.parseColor(color2)}, new float[]{0, 1}, Shader.TileMode.CLAMP);
            textView.getPaint().setShader(shader);
            // Stroke width is set on the same paint but the paint style is not changed here.
            textView.getPaint().setStrokeWidth(5f);

            textView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any open loader or dialog is closed before the result is handled, whatever the
            // request code.
            setProgressVisible(false);
            dialogs.dismiss();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // Request code 555 comes from the edit-text launch in toolbarClickListener; the edited
        // string arrives under the "edttext_path" key, and an empty string keeps the old text.
        if (requestCode == 555) {

            //text returned from the edit text screen
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("edttext_path")) {
                String editedText = data.getStringExtra("edttext_path");
                if (editedText != null && editedText.length() != 0) {
                    try {
                        textView.setText(editedText);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }

        } else if (requestCode == 108) {
            dismissKeyboard();

        } else if (requestCode == 222) {
            // Removing first keeps at most one pending refresh, so repeated results within a
            // second lead to one ad load.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        }
    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copies of itself before the network check and ad load.
            handler.removeCallbacks(refreshRunnable);
            if (AppUtils.isNetworkAvailable(getActivity()))
                loadAds();
        }
    };

    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //clicks are handled only once data is ready
            if (!isDataReady()) {
                readAsset(AppConstants.ASSET_FILE);
                return;
            }

            if (view == doneButton) {
                try {
                    // The file name is fixed, so each save overwrites the previous image in the
                    // app's private files folder.
                    textImageFile = new File(getFilesDir(), "Text_1.png");

                    //send saved text image path back
                    Intent intent = new Intent();
                    // The path is sent back as "text_path". If saving throws, the catch below
                    // skips setResult and finish, so the screen stays open.
                    intent.putExtra("text_path", saveTextAsImage());
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (view == editTextButton || view == textView) {
                //hide all views
                hideAllViews(null);

                try {
                    //launch EditText activity
                    Intent intent = new Intent(getActivity(), EditTextDialogActivity.class);
                    intent.putExtra("edit_text", textView.getText().toString());
                    openActivityForResult(getActivity(), intent, 555);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (view == fontFaceButton) {
                dismissKeyboard();

                //hide all views
                hideAllViews(fontDrawer);

                if (fontDrawer.getVisibility() == View.VISIBLE) {
                    fontDrawer.setVisibility(View.GONE);
                } else {
                    fontDrawer.setVisibility(View.VISIBLE);
                }

            } else if (view == fontColorButton) {
                dismissKeyboard();

                //hide all views
                hideAllViews(colorDrawer);

                if (colorDrawer.getVisibility() == View.VISIBLE) {
                    colorDrawer.setVisibility(View.GONE);
                } else {
                    colorDrawer.setVisibility(View.VISIBLE);
                }

            } else if (view == fontShadowButton) {
                dismissKeyboard();

                //hide all views
                hideAllViews(shadowDrawer);

                if (shadowDrawer.getVisibility() == View.VISIBLE) {
                    shadowDrawer.setVisibility(View.GONE);
                } else {
                    shadowDrawer.setVisibility(View.VISIBLE);
                }

            } else if (view == fontTextureButton) {
                dismissKeyboard();

                //hide all views
                hideAllViews(textureDrawer);

                if (textureDrawer.getVisibility() == View.VISIBLE) {
                    textureDrawer.setVisibility(View.GONE);
                } else {
                    textureDrawer.setVisibility(View.VISIBLE);
                }

            } else if (view == fontStyleButton) {
                dismissKeyboard();

                //hide all views
                hideAllViews(null);

                //show font style dialog list
                showFontStyleDialog();

            } else if (view == singleColorButton) {
                dismissKeyboard();
                // The two color buttons only switch slots while the multi-color box is checked;
                // otherwise taps just close the keyboard.
                if (multiColorCheckBox.isChecked()) {
                    try {
                        singleColorSelected = true;
                        singleColorButton.setImageResource(R.drawable.btn_color1);
                        // Picking the first slot makes the second button white, so the button
                        // shows which slot the color list will write to.
                        singleColorButton.setColorFilter(Color.parseColor(textColor));

                        multiColorButton.setImageResource(R.drawable.btn_color2);
                        multiColorButton.setColorFilter(Color.WHITE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (view == multiColorButton) {
                dismissKeyboard();
                if (multiColorCheckBox.isChecked()) {
                    try {
                        // Later color picks now go to multiColor, and the second button is tinted
                        // with the current multiColor.
                        singleColorSelected = false;
                        singleColorButton.setImageResource(R.drawable.btn_color1);
                        singleColorButton.setColorFilter(Color.parseColor(textColor));

                        multiColorButton.setImageResource(R.drawable.btn_color2);
                        multiColorButton.setColorFilter(Color.parseColor(multiColor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each close button only hides its own drawer and does not touch the others.
            if (view == closeColorButton) {
                if (colorDrawer.getVisibility() == View.VISIBLE)
                    colorDrawer.setVisibility(View.GONE);

            } else if (view == closeFontButton) {
                if (fontDrawer.getVisibility() == View.VISIBLE)
                    fontDrawer.setVisibility(View.GONE);

            } else if (view == closeShadowButton) {
                if (shadowDrawer.getVisibility() == View.VISIBLE)
                    shadowDrawer.setVisibility(View.GONE);

            } else if (view == closeTextureButton) {
                if (textureDrawer.getVisibility() == View.VISIBLE)
                    textureDrawer.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener multiColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checking the box switches to a two-color gradient using the stored multiColor.
            // Unchecking goes back to one color and resets the slot to textColor, so the next pick
            // cannot write into multiColor.
            if (((CheckBox) view).isChecked()) {
                useSameColor = false;
                applyTextColors(textColor, multiColor);
            } else {
                try {
                    singleColorSelected = true;
                    useSameColor = true;
                    applyTextColors(textColor, textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.seek_bar_font_size:
                    // Progress is used as the size directly, so a value of 0 gives zero-size text;
                    // the gradient keeps its old range until colors are applied again.
                    textSize = progress;
                    textView.setTextSize(textSize);
                    break;
                case R.id.seekBar_txt_opacity:
                    try {
                        // Maps progress to alpha in steps of 0.01, e.g. 40 gives 0.4; the upper
                        // end depends on the bar's max set in the layout.
                        float alpha = progress / 100.0f;
                        textView.setAlpha(alpha);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    break;
                case R.id.seekBar_txt_shadow:
                    try {
                        // Integer division centers the offset on progress 50: progress 0 gives
                        // -10, 50 gives 0, 57 gives 1, 100 gives 10. The value is passed as both
                        // the x and y shadow offset.
                        shadowOffsetX = progress / 5 - 10;

                        textView.setShadowLayer(shadowOffsetY, shadowOffsetX, shadowOffsetX, Color.parseColor(shadowColor));
                        textView.invalidate();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.seekBar_txt_shadow_y:
                    try {
                        // Integer division by 5 gives the blur radius, e.g. progress 23 gives 4;
                        // it starts at 0 and cannot go below it.
                        shadowOffsetY = progress / 5;

                        textView.setShadowLayer(shadowOffsetY, shadowOffsetX, shadowOffsetX, Color.parseColor(shadowColor));
                        textView.invalidate();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onDestroy() {
        // Removes any pending refresh so refreshRunnable does not run after the activity is gone.
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the first open drawer, checked in the order font, color,
        // shadow, texture. With none open, the activity finishes with RESULT_CANCELED.
        if (fontDrawer.getVisibility() == View.VISIBLE) {
            fontDrawer.setVisibility(View.GONE);
        } else if (colorDrawer.getVisibility() == View.VISIBLE) {
            colorDrawer.setVisibility(View.GONE);
        } else if (shadowDrawer.getVisibility() == View.VISIBLE) {
            shadowDrawer.setVisibility(View.GONE);
        } else if (textureDrawer.getVisibility() == View.VISIBLE) {
            textureDrawer.setVisibility(View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Dismisses the dialog if it is showing, then cancels it and drops the reference, so
     * showFontStyleDialog always starts with a fresh dialog.
     */
    private void dismissFontDialog() {
        try {
            if (fontStyleDialog != null) {
                if (fontStyleDialog.isShowing()) {
                    fontStyleDialog.dismiss();
                }
                fontStyleDialog.cancel();
                fontStyleDialog = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    //Show dialog to select the font style
    private void showFontStyleDialog() {
        try {
            //dismiss Dialogs
            dismissFontDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));
            builder.setTitle(R.string.titlefontstyle);
            builder.setCancelable(true);
            builder.setItems(R.array.FontStyle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item indexes map to styles: 0 normal, 1 bold, 2 italic, 3 bold italic; any
                    // other index also falls back to normal. Each style is applied to the current
                    // typeface, so a chosen font face is kept.
                    if (which == 3) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
                        textView.invalidate();
                    } else if (which == 2) {
                        textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                        textView.invalidate();
                    } else if (which == 1) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        textView.invalidate();
                    } else {
                        textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                        textView.invalidate();
                    }
                }
            });
            fontStyleDialog = builder.create();
            fontStyleDialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    private String saveTextAsImage() {
        //capture image
        textLayout.setDrawingCacheEnabled(true);
        textLayout.layout(0, 0, textLayout.getMeasuredWidth(),
                textLayout.getMeasuredHeight());

        Bitmap bm = textLayout.getDrawingCache(true);

        try (FileOutputStream out = new FileOutputStream(textImageFile)) {
            // PNG is lossless, so the quality argument of 100 has no effect. A write failure is
            // only logged and the path is still returned.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }

        // The media scan runs on the saved file before its path is returned.
        AppUtils.scanFile(getActivity(), textImageFile);

        ErrorLogger.debug(logTag, "text_path:" + textImageFile.getAbsolutePath());
        return textImageFile.getAbsolutePath();
    }

    /**
     * A null argument hides all four drawers; otherwise every drawer except the one given is
     * hidden, and the given drawer's visibility is left as it is for the caller to toggle.
     */
    public void hideAllViews(View exceptView) {

        if (exceptView != null) {
            if (exceptView != colorDrawer && colorDrawer.getVisibility() == View.VISIBLE) {
                colorDrawer.setVisibility(View.GONE);
            }
            if (exceptView != fontDrawer && fontDrawer.getVisibility() == View.VISIBLE) {
                fontDrawer.setVisibility(View.GONE);
            }
            if (exceptView != shadowDrawer && shadowDrawer.getVisibility() == View.VISIBLE) {
                shadowDrawer.setVisibility(View.GONE);
            }
            if (exceptView != textureDrawer && textureDrawer.getVisibility() == View.VISIBLE) {
                textureDrawer.setVisibility(View.GONE);
            }
        } else {
            if (colorDrawer.getVisibility() == View.VISIBLE) {
                colorDrawer.setVisibility(View.GONE);
            }
            if (fontDrawer.getVisibility() == View.VISIBLE) {
                fontDrawer.setVisibility(View.GONE);
            }
            if (shadowDrawer.getVisibility() == View.VISIBLE) {
                shadowDrawer.setVisibility(View.GONE);
            }
            if (textureDrawer.getVisibility() == View.VISIBLE) {
                textureDrawer.setVisibility(View.GONE);
            }
        }
    }
}
