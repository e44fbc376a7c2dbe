/*
 * A Gson model for one entry of ResponseApp's "related" list: an app's icon URL, banner URL, name
 * and package name, all strings.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MoreAppData implements Serializable {
    @SerializedName(value = "app_icon_url")
    public String app_icon_url;
    @SerializedName(value = "banner_url")
    public String banner_url;
    @SerializedName(value = "app_name")
    public String app_name;
    @SerializedName(value = "package_name")
    public String package_name;

}
