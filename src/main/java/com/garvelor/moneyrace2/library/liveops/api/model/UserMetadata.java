/*
 * Packages a user id and a list of name/value actions and turns them into JSON with Gson.
 */
package com.garvelor.moneyrace2.library.liveops.api.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserMetadata {
    @SerializedName("userId")
    private String userId;

    @SerializedName("metadataActions")
    private List<NameValuePair> metadataActions;

    public UserMetadata(String userId, List<NameValuePair> metadataActions) {
        this.userId = userId;
        this.metadataActions = metadataActions;
    }

    /**
     * Returns an empty string if serialization throws; by default Gson leaves out fields that are
     * null.
     */
    public String toJson() {
        String json = "";

        try {
            Gson gson = new Gson();
            json = gson.toJson(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return json;
    }
}
