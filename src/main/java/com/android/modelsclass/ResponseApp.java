/*
 * A Gson model of the app's main server response: status and message, a token, update details, ad
 * settings and ad unit IDs, related apps and a meta_data value. Several JSON keys map to Java
 * fields with different names. Renaming a field does not change parsing, but editing a
 * SerializedName value does.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseApp implements Serializable {

    @SerializedName(value = "statuscode")
    public int statuscode;
    @SerializedName(value = "msg")
    public String message;
    @SerializedName(value = "token")
    public String token;
    /**
     * The JSON key "is_update" is read into update_app as an int flag.
     */
    @SerializedName(value = "is_update")
    public int update_app;
    /**
     * Holds the JSON "ad_data" value; it stays 0 when the key is absent.
     */
    @SerializedName(value = "ad_data")
    public int add_data=0;
    @SerializedName(value = "interstitial_position")
    public int interstitial_position = 0 ;
    @SerializedName(value = "direct_position")
    public int direct_position = 0;

    @SerializedName(value = "rotate_position")
    public int rotate_position = 0;

    /**
     * The JSON key "update_app_url" maps to update_url.
     */
    @SerializedName(value = "update_app_url")
    public String update_url;
    /**
     * Read as an int, so the server must send a whole number for "current_app_version".
     */
    @SerializedName(value = "current_app_version")
    public int current_version_code;
    @SerializedName(value = "category_id")
    public String category_id;

    /**
     * Starts empty, so a missing "related" key gives an empty list, not null.
     */
    @SerializedName(value = "related")
    public ArrayList<MoreAppData> moreAppDatas = new ArrayList<MoreAppData>();

    /**
     * Filled from the JSON key "facebook_ad", despite the field's name; it defaults to 0.
     */
    @SerializedName(value = "facebook_ad")
    public int photo_ideas =0;

    @SerializedName(value = "show_progress")
    public int show_progress;

    @SerializedName(value = "direct_add")
    public int direct_add;

    /**
     * Kept as a raw string rather than a nested object.
     */
    @SerializedName(value = "meta_data")
    public String meta_data;

    @SerializedName(value = "direct_add_progress")
    public int direct_add_progress;

    @SerializedName(value = "rotate_data")
    public int rotate_data;

    @SerializedName(value = "set_cancelable")
    public int set_cancelable;


    //////////////////////// Facebook Add////////

    @SerializedName(value="facebook_banner_id")
    public String facebook_banner_id;
    @SerializedName(value="facebook_interstitial_id")
    public String facebook_interstitial_id;
    @SerializedName(value="facebook_native_id")
    public String facebook_native_id;
    //////////////////////// Google Add////////
    @SerializedName(value="google_banner_id")
    public String google_banner_id;
    @SerializedName(value="google_interstitial_id")
    public String google_interstitial_id;
    @SerializedName(value="google_native_id")
    public String google_native_id;
    @SerializedName(value="google_app_id")
    public String google_app_id;


}
