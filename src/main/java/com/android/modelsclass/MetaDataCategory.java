/*
 * A Gson model for metadata: tattoo effects as TattoosData objects, plus stickers, textures,
 * backgrounds and borders as plain string lists. Each list starts empty, so a missing key leaves
 * an empty list instead of null.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MetaDataCategory implements Serializable {
    /**
     * Uses the same "tattoos_effects" key and element type as TattoosCategory.
     */
    @SerializedName(value = "tattoos_effects")
    public ArrayList<TattoosData> tattoosDatas = new ArrayList<TattoosData>();
    @SerializedName(value = "stickers")
    public ArrayList<String> stickersDatas = new ArrayList<String>();
    @SerializedName(value = "texture")
    public ArrayList<String> textureDatas = new ArrayList<String>();
    @SerializedName(value = "background")
    public ArrayList<String> backgroundsDatas = new ArrayList<String>();
    @SerializedName(value = "border")
    public  ArrayList<String> bordersDatas = new ArrayList<String>();
}
