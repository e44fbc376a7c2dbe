/*
 * Shows one saved image and offers sharing, deleting and going home. The path comes in the
 * image_uri extra, and the image is loaded through the shared ImageLoader after its cached copies
 * are removed. Each share button first checks the network; the named-app buttons then check that
 * the target app is installed. After that, a button records an analytics event, shows the loader
 * and hands the path to PlayStoreHelper. Any activity result dismisses the loader. Delete and home
 * both finish with RESULT_OK, and delete adds is_delete=true so the gallery can reload.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.progressview.ProgressLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.vallenia.photomontage.dialog.MessageHelper;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;
import com.vallenia.photomontage.utils.PlayStoreHelper;

import java.io.File;

import photomontage.bikephotoeditor.bikephotoframe.R;

public class ShareImageActivity extends BaseActivity {

    ImageView homeButton;
    ImageView shareImageView;

    private String logTag = this.getClass().getSimpleName();
    private String imagePath;
    ImageLoader imageLoader;
    private ProgressLoader loader;
    private MessageHelper messageHelper = new MessageHelper();
    private boolean fromMain = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "ShareImageActivity Init", ex);
        }
        setContentView(R.layout.activity_share);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_main")) {
            fromMain = getIntent().getExtras().getBoolean("from_main",false);
        }

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("image_uri")) {
            imagePath = getIntent().getExtras().getString("image_uri");
        } else {
            finish();
        }
        Analytics.trackScreen(getActivity(),"Share");
        // Fetched before initShareButtons, which ends by calling loadImage and needs this
        // instance.
        initImageLoader();
        initShareButtons();
        if (AppUtils.isNetworkAvailable(getActivity())) {
            initAds();
            loadAds();
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Acts only when the clicked view is homeButton; finishing with RESULT_OK and no data makes
     * the gallery close as well.
     */
    View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == homeButton){
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    private void initShareButtons() {
        shareImageView = (ImageView) findViewById(R.id.shareImageView);
        homeButton = (ImageView) findViewById(R.id.img_home);
        homeButton.setOnClickListener(homeClickListener);
        ImageView fbShareView = (ImageView) findViewById(R.id.img_share_facebook);
        fbShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // If the network check itself throws, the error is logged and the share goes
                    // ahead.
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageHelper.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available),false);
                        return;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // The share runs only when the target app's package is installed; otherwise a
                // message asks the user to install it first.
                if (AppUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                    try {
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Share", "Facebook");
                        showLoader(true);
                        // The loader shown just before stays up until onActivityResult dismisses
                        // it.
                        PlayStoreHelper.shareWithApp(getActivity(), imagePath, getString(R.string.app_name), "com.facebook.katana");
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                }
            }
        });
        ImageView wpShareView = (ImageView) findViewById(R.id.img_share_whats_app);
        wpShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageHelper.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available),false);
                        return;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // Same order as the first button: network check, installed check, analytics event,
                // loader, then a share aimed at this package.
                if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                    try {
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Share", "Whatsup");
                        showLoader(true);
                        PlayStoreHelper.shareWithApp(getActivity(), imagePath, getString(R.string.app_name), "com.whatsapp");
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                }
            }
        });
        ImageView instagramShareView = (ImageView) findViewById(R.id.img_share_instgram);
        instagramShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageHelper.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available),false);
                        return;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // Same flow again, aimed at this button's package.
                if (AppUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                    try {
                        Analytics.trackEvent(getActivity(), "Google Play Store", "Share", "Instagram");
                        showLoader(true);
                        PlayStoreHelper.shareWithApp(getActivity(), imagePath, getString(R.string.app_name), "com.instagram.android");
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    }
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                }
            }
        });
        ImageView siShareView = (ImageView) findViewById(R.id.img_share_default);
        siShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        messageHelper.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available),false);
                        return;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // A failed analytics call is logged and does not stop the share.
                try {
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Share", "All Share apps");
                }catch (Exception ex){
                    ErrorLogger.logException(ex);
                }
                showLoader(true);
                // Offers the image to any app with no installed check; unlike the named-app
                // shares, this call has no try around it, so an exception from it is not caught
                // here.
                PlayStoreHelper.shareWithAll(getActivity(), imagePath, getString(R.string.app_name));
            }
        });
        ImageView deleteShareView = (ImageView) findViewById(R.id.img_share_delete);
        deleteShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes only when AppUtils.canDelete agrees; otherwise the tap does nothing and
                // the screen stays open.
                if (AppUtils.canDelete(getActivity(), imagePath)){
                    Analytics.trackEvent(getActivity(), "Google Play Store", "Image Views", "Delete");
                    File file=new File(imagePath);
                    AppUtils.deleteFile(getActivity(),file);
                    Intent i=new Intent();
                    // is_delete true makes the gallery reload its grid instead of closing.
                    i.putExtra("is_delete",true);
                    setResult(RESULT_OK,i);
                    finish();
                }
            }
        });

        try {

            File file = new File(imagePath);
            if (file.exists()) {
                loadImage("file:///" + file.getAbsolutePath());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * One ProgressLoader is reused for the activity; hiding is a no-op when none was ever created.
     */
    private void showLoader(boolean show) {
        try {
            if (show) {
                if (loader == null) {
                    loader = new ProgressLoader(getActivity());
                }
                loader.setColor(R.color.loader);
                loader.run();
            } else {
                if (loader != null) {
                    loader.dismiss();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void loadImage(String file_path) {

        ErrorLogger.debug(logTag, "file_path:" + file_path);
        // Any cached copy of the path is removed from the memory and disk caches before loading,
        // so the file is read afresh.
        MemoryCacheUtils.removeFromCache(file_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(file_path, imageLoader.getDiskCache());
        // No target view is given, so the bitmap only reaches the screen through onLoadingComplete
        // and showBitmap. onLoadingStarted shows the loader, and each of the other three callbacks
        // dismisses it.
        imageLoader.loadImage(file_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingStarted");
                showLoader(true);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ErrorLogger.debug(logTag, "onLoadingFailed");
                showLoader(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ErrorLogger.debug(logTag, "Image Loaded");
                showLoader(false);
                showBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ErrorLogger.debug(logTag, "onLoadingCancelled");
                showLoader(false);
            }
        });
    }

    private void showBitmap(final Bitmap loadedImage) {
        // A null bitmap leaves whatever the view already showed.
        if (loadedImage != null) {
            shareImageView.setImageBitmap(loadedImage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result, for example from a share, dismisses the loader shown when the
        // share began.
        showLoader(false);
        // 108 shows an ad; 222 schedules an ad reload one second later and drops any reload still
        // pending.
        if (requestCode == 108){
            showAd();
        } else if (requestCode == 222){
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable,1000);
        }
    }

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshRunnable);
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loadAds();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removes any pending ad reload so it cannot run after the activity is destroyed.
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }
}
