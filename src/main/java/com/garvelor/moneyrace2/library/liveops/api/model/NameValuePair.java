/*
 * One name/value string pair, serialized by Gson under the keys name and value and used in
 * UserMetadata's action list.
 */
package com.garvelor.moneyrace2.library.liveops.api.model;

import com.google.gson.annotations.SerializedName;

public class NameValuePair {
    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
