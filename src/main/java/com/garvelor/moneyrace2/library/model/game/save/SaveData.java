/*
 * Records whether the core config was loaded and its live-ops flag; fromJson marks the data loaded
 * and reads the flag, and live ops count as enabled only when the data is loaded and the flag is
 * true.
 */
package com.garvelor.moneyrace2.library.model.game.save;

import org.json.JSONObject;

/**
 * The /v2/coreconfig answer that SyncThrottle stores and SaveManager parses.
 */
public class SaveData {
    private Boolean loaded;
    private Boolean liveOpsEnabled = false;

    public SaveData(boolean loaded) {
        this.loaded = loaded;
    }

    public static SaveData fromJson(String json) throws Exception {
        SaveData data = new SaveData(true);
        // optBoolean gives false when the key is absent, so a config without the flag leaves live
        // ops off.
        data.liveOpsEnabled = new JSONObject(json).optBoolean("liveOpsEnabled");
        return data;
    }

    public Boolean isLoaded() {
        return loaded;
    }

    public Boolean isEnabled() {
        return isLiveOpsEnabled();
    }

    public Boolean isLiveOpsEnabled() {
        return loaded && liveOpsEnabled;
    }
}
