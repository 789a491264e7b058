/*
 * Lazily created holder of the multiplayerShutdownConfig text from the stored live-ops title data.
 * It refreshes at construction and again when ConfigManager finishes a fetch. getConfig parses the
 * held text on every call, so each caller gets a new ShutdownConfig, with defaults while nothing
 * has loaded.
 */
package com.garvelor.moneyrace2.library.shutdown;

import com.garvelor.moneyrace2.library.MyApplication;

import org.json.JSONObject;

public class ShutdownConfigStore {

    private static ShutdownConfigStore instance = null;

    /**
     * Starts as an empty string; ShutdownConfig.parse skips Gson for text that isNotEmptyText
     * rejects.
     */
    private String configJson;

    private ShutdownConfigStore() {
        load();
    }

    public static ShutdownConfigStore getInstance() {
        if (instance == null) {
            instance = new ShutdownConfigStore();
        }
        return instance;
    }

    private void load() {
        this.configJson = "";
        refresh();
    }

    /**
     * Not cached: each call parses the current text again.
     */
    public ShutdownConfig getConfig() {
        return ShutdownConfig.parse(getConfigJson());
    }

    public String getConfigJson() {
        return configJson;
    }

    public void refresh() {
        String jsonData = MyApplication.getInstance().getSession().getLiveOpsTitleDataJson();
        // Empty title data leaves configJson unchanged.
        if (jsonData.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString throws when the key is missing, so the old value is kept.
            this.configJson = jsonObject.getString("multiplayerShutdownConfig");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
