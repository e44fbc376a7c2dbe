/*
 * A Gson model for one tattoo effect entry: its category name, image URL and frame mode, each read
 * as a string from the JSON key of the same name.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TattoosData implements Serializable {
    @SerializedName(value = "category_name")
    public String category_name ;
    @SerializedName(value = "image_url")
    public String image_url;
    @SerializedName(value = "frame_mode")
    public String frame_mode;

}
