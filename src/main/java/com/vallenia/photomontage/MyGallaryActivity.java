/*
 * Shows saved images in a grid, taking their paths from AppUtils.getImagePaths, and opens a tapped
 * image in ShareImageActivity for a result. The list is rebuilt on the activity's handler while a
 * progress loader is shown, and only when isPermissionGranted holds; otherwise the grid is
 * emptied. The share screen's result decides whether the grid reloads (image deleted) or this
 * screen closes as well. Request codes 108 and 222 show an ad or schedule an ad reload one second
 * later, and onDestroy removes that pending reload.
 */
package com.vallenia.photomontage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.progressview.ProgressLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.adapter.GalleryAdapter;
import com.vallenia.photomontage.analytics.Analytics;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;

import java.util.ArrayList;

import photomontage.bikephotoeditor.bikephotoframe.R;

public class MyGallaryActivity extends BaseActivity {

    private String logTag = this.getClass().getSimpleName();
    private GridView gridView;
    private GalleryAdapter adapter;
    private ProgressLoader loader;
    ImageLoader imageLoader;
    /**
     * Empty or null paths are ignored; any exception shows the failed-to-save toast and is logged.
     * Request code 666 is the one onActivityResult checks for the share screen.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                String image = adapter.getItemPath(position);
                if (image != null && image.length() != 0) {
                    Intent gridIntent = new Intent(getActivity(), ShareImageActivity.class);
                    gridIntent.putExtra("image_uri", image);
                    // Sent as false here; the share screen stores this value as fromMain.
                    gridIntent.putExtra("from_main",false);
                    openActivityForResult(getActivity(),gridIntent,666);
                }
            }catch (Exception ex){
                Toast.makeText(getActivity(), R.string.lbl_failed_to_save, Toast.LENGTH_SHORT).show();
                ErrorLogger.logException(ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "MyGallaryActivity Init", ex);
        }
        setContentView(R.layout.activity_gallery);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        Analytics.trackScreen(getActivity(),"Downloads");
        // Must run before initGrid, because the adapter is built with this loader instance.
        initImageLoader();
        initGrid();
        // Without a network, the grid still fills from local paths, but loadAds and initAds are
        // skipped.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            initAds();
        }
    }

    private void initImageLoader(){
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    private void initGrid(){
        gridView = (GridView)findViewById(R.id.gridview);
        adapter = new GalleryAdapter(getActivity(),imageLoader);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        reloadImages();
    }

    /**
     * A single list reused on every reload: it is cleared and refilled, and the same instance is
     * handed to the adapter each time.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    public void reloadImages() {
        showLoader(true);
        // The rebuild runs later on the handler, after this call has returned with the loader
        // showing; the loader is dismissed before the adapter gets the new paths.
        handler.post(new Runnable() {
            @Override
            public void run() {
                imagePaths.clear();
                // Without permission, the list stays empty and the grid shows nothing.
                if (isPermissionGranted()){
                    imagePaths.addAll(AppUtils.getImagePaths());
                }
                showLoader(false);
                adapter.updateImages(imagePaths);
            }
        });
    }

    /**
     * Keeps one ProgressLoader for the activity: showing again reuses it, and hiding does nothing
     * if none was ever made.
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
            ErrorLogger.logException(getActivity(), logTag, ex);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the opener that the user left with the back button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showLoader(false);
        // Only RESULT_OK from the share screen acts here. is_delete true reloads the grid; an OK
        // result without that flag, as the home button sends with no data, closes the gallery too.
        // A cancelled result keeps the gallery open.
        if (requestCode == 666) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("is_delete")){
                        if (data.getBooleanExtra("is_delete",false)){
                            reloadImages();
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        } else if (requestCode == 108){
            showAd();
        } else if (requestCode == 222){
            // Removing first leaves at most one reload pending, however many results arrive within
            // the second.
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
        // Drops any pending ad reload so it cannot run after the activity is destroyed.
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }
}
