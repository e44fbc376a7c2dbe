/*
 * Shows "My Ideas" full screen with no action bar. onCreate fetches the list of ideas only when
 * the network is up; otherwise it shows the connection alert. A successful response is parsed with
 * Gson into a Category. The list is accepted only when statuscode is 1, then stored in
 * MyApplication, where IdeasAdapter reads it on every call. Tapping a cell shows the image large
 * in an overlay. Tapping the overlay or pressing Back hides it. onDestroy cancels the request and
 * removes the spinner.
 */
package com.vallenia.photomontage;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.modelsclass.Category;
import com.android.modelsclass.ImageData;
import com.android.progressview.ProgressLoader;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.adapter.GalleryAdapter;
import com.vallenia.photomontage.config.NetworkConfig;
import com.vallenia.photomontage.utils.AppUtils;
import com.vallenia.photomontage.utils.ErrorLogger;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * "My Ideas": a grid of example pictures fetched from the server; tapping one shows it large.
 */
public class DashboardActivity extends BaseActivity {

    private String logTag = this.getClass().getSimpleName();
    private GridView gridView;
    private ImageView largeImageView;
    private IdeasAdapter adapter;
    private ProgressLoader loader;
    private AsyncHttpClient client;
    ImageLoader imageLoader;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ((MyApplication) getApplication()).setPosition(position);
                // Clears the overlay first, so the previous idea is not visible while the new
                // image loads.
                largeImageView.setImageDrawable(null);
                largeImageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(getIdeaUrl(adapter.getItem(position)), largeImageView);
            } catch (Exception ex) {
                ErrorLogger.logException(getActivity(), logTag, ex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ex) {
            ErrorLogger.logException(getActivity(), "DashboardActivity Init", ex);
        }
        setContentView(R.layout.activity_dashboard);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initImageLoader();
        initViews();
        // Without a network the request is never sent; only the alert is shown.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            showConnectionAlert();
        } else {
            loadIdeas();
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void initViews() {
        gridView = findViewById(R.id.grid_ideas);
        largeImageView = findViewById(R.id.img_idea_large);
        adapter = new IdeasAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        largeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largeImageView.setVisibility(View.GONE);
            }
        });
    }

    private void loadIdeas() {
        showLoader(true);
        try {
            // Keeps the client in a field so onDestroy can cancel a request that is still running.
            client = new AsyncHttpClient();
            AppUtils.setupRequester(getActivity(), client, false);
            client.post(getActivity(), NetworkConfig.getIdeasUrl(getActivity()), NetworkConfig.getRequestParams(getActivity()), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The spinner is hidden before parsing, so it disappears on the success path
                    // and on the error path alike.
                    showLoader(false);
                    try {
                        String text = new String(responseBody, "UTF-8");
                        ErrorLogger.debug(logTag, "ideas:" + text);
                        Category category = new Gson().fromJson(text, Category.class);
                        // A null result or any statuscode other than 1 counts as a failure and
                        // shows the connection alert.
                        if (category != null && category.statuscode == 1) {
                            // A missing list becomes an empty one, so getCount returns 0 instead
                            // of throwing.
                            ArrayList<ImageData> images = category.imageData != null ? category.imageData : new ArrayList<ImageData>();
                            ((MyApplication) getApplication()).setImages(images);
                            adapter.notifyDataSetChanged();
                        } else {
                            showConnectionAlert();
                        }
                    } catch (Exception ex) {
                        ErrorLogger.logException(getActivity(), logTag, ex);
                        showConnectionAlert();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    showLoader(false);
                    ErrorLogger.logException(getActivity(), logTag, error);
                    showConnectionAlert();
                }
            });
        } catch (Exception ex) {
            showLoader(false);
            ErrorLogger.logException(getActivity(), logTag, ex);
            showConnectionAlert();
        }
    }

    private void showConnectionAlert() {
        // Skipped while the screen is closing, since the dialog would have no live window to
        // attach to.
        if (isFinishing()) {
            return;
        }
        dialogs.showAlert(getActivity(), getString(R.string.lbl_connection_title), getString(R.string.msg_connection_not_available), false);
    }

    private String getIdeaUrl(ImageData imageData) {
        // For example, the name "a.jpg" gives the base URL followed by "files/ideas/a.jpg".
        return NetworkConfig.getBaseUrl(getActivity()) + "files/ideas/" + imageData.name;
    }

    private void showLoader(boolean show) {
        try {
            if (show) {
                // A single ProgressLoader is created on first use and reused after that.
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
        // If the overlay is open, Back only closes it and does not leave the screen.
        if (largeImageView != null && largeImageView.getVisibility() == View.VISIBLE) {
            largeImageView.setVisibility(View.GONE);
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            // Cancelling with true also interrupts a request in progress, so its callbacks do not
            // touch a destroyed screen.
            client.cancelRequests(getActivity(), true);
        }
        showLoader(false);
        super.onDestroy();
    }

    /** Grid cells: the ideas held by MyApplication, each shown square. */
    private class IdeasAdapter extends BaseAdapter {

        /**
         * Reads the list from MyApplication on every call, so notifyDataSetChanged after setImages
         * sees the new list.
         */
        private ArrayList<ImageData> getImages() {
            return ((MyApplication) getApplication()).getImages();
        }

        @Override
        public int getCount() {
            return getImages().size();
        }

        @Override
        public ImageData getItem(int position) {
            return getImages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses a recycled ImageView. Otherwise it creates a square, centre-cropped cell that
            // fills the column width.
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new GalleryAdapter.SquareImageView(getActivity(), null);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            try {
                imageLoader.displayImage(getIdeaUrl(getItem(position)), imageView);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return imageView;
        }
    }
}
