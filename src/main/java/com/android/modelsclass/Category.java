/*
 * A Gson model of a response with a status code, a message, a string total count and a list of
 * ImageData under "data", which starts empty.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

    @SerializedName(value = "statuscode")
    public int statuscode;
    @SerializedName(value = "msg")
    public String message;
    @SerializedName(value = "total_count")
    public String total_count;
    @SerializedName(value = "data")
    public ArrayList<ImageData> imageData = new ArrayList<ImageData>();

}
