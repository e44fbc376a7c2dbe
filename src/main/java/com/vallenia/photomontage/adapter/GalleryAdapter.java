/*
 * Keeps its own list of file paths, which updateImages replaces and which getView hands to the
 * image loader as file URIs. Each cell is inflated from item_gallery. SquareImageView is also used
 * by other grids to get square cells.
 */
package com.vallenia.photomontage.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * GridView adapter for saved pictures, given as file paths, each shown in a square cell.
 */
public class GalleryAdapter extends BaseAdapter {

    /** ImageView whose height always equals its width. */
    public static class SquareImageView extends ImageView {
        public SquareImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passes the width spec as the height spec, so the measured height always equals the
            // width.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private final Context context;
    private final ImageLoader imageLoader;
    private final ArrayList<String> paths = new ArrayList<>();

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * Copies the given paths into the adapter's own list. Null leaves the list empty, and the grid
     * is refreshed either way.
     */
    public void updateImages(ArrayList<String> images) {
        paths.clear();
        if (images != null) {
            paths.addAll(images);
        }
        notifyDataSetChanged();
    }

    public String getItemPath(int position) {
        return paths.get(position);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Assumes the root of item_gallery, and so any recycled view, is an ImageView.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        }
        imageLoader.displayImage("file://" + paths.get(position), imageView);
        return imageView;
    }
}
