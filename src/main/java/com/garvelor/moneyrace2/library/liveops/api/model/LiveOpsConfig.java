/*
 * Reads the live-ops switch from JSON with Gson.
 */
package com.garvelor.moneyrace2.library.liveops.api.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LiveOpsConfig {
    @SerializedName("liveOpsEnabled")
    private Boolean liveOpsEnabled;

    public LiveOpsConfig(Boolean liveOpsEnabled)
    {
        this.liveOpsEnabled = liveOpsEnabled;
    }

    public Boolean getLiveOpsEnabled()
    {
        return this.liveOpsEnabled;
    }

    /**
     * Falls back to a disabled config only when parsing throws. Gson returns null for null or
     * empty input, and a JSON object without liveOpsEnabled leaves the flag null.
     */
    public static LiveOpsConfig fromJson(String configData)
    {
        LiveOpsConfig configInstance = new LiveOpsConfig(false);

        try {
            Gson gson = new Gson();
            configInstance = gson.fromJson(configData, LiveOpsConfig.class);

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        return configInstance;
    }
}
