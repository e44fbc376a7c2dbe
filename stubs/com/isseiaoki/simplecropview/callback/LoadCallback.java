// Stand-in written for this project; replaces the outside library com.isseiaoki.simplecropview.
package com.isseiaoki.simplecropview.callback;

/**
 * Result of {@link com.isseiaoki.simplecropview.CropImageView#startLoad}.
 */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
