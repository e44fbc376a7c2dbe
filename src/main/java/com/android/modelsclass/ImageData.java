/*
 * A Gson model of one image entry from Category's "data" list; width and height are kept as
 * strings, like the other fields.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageData implements Serializable {
    @SerializedName(value = "id")
    public String id;

    @SerializedName(value = "name")
    public String name;
    @SerializedName(value = "hash")
    public String hash;

    @SerializedName(value = "width")
    public String width;

    @SerializedName(value = "height")
    public String height;


}
