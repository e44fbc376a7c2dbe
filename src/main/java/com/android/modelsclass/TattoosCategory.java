/*
 * A Gson model holding only the "tattoos_effects" list of TattoosData, which starts empty, so a
 * missing key gives an empty list.
 */
package com.android.modelsclass;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TattoosCategory implements Serializable {
    @SerializedName(value = "tattoos_effects")
    public ArrayList<TattoosData> tattoosDatas = new ArrayList<TattoosData>();

}
