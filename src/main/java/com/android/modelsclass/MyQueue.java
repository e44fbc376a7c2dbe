/*
 * A plain holder pairing an ImageData with two flags that both start false.
 */
package com.android.modelsclass;

public class MyQueue {
    public ImageData photo;
    public boolean setAsWallpaper = false;
    public boolean isShare = false;
}
