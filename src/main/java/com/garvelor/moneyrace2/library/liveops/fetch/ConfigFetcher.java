/*
 * Wraps the remote-config client. When its fetch succeeds, it reads five string values by key into
 * a map, wraps the map in a ConfigResult and hands that to the caller's callback. Only the success
 * path is handled here, so the callback never hears about a failed fetch.
 */
package com.garvelor.moneyrace2.library.liveops.fetch;

import com.garvelor.moneyrace2.library.remoteconfig.FetchCallback;
import com.garvelor.moneyrace2.library.remoteconfig.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class ConfigFetcher {

    private static ConfigFetcher instance = null;

    private ConfigFetcher() {
    }

    /**
     * Lazy singleton without synchronization; the class holds no state of its own.
     */
    public static ConfigFetcher getInstance() {
        if (instance == null) {
            instance = new ConfigFetcher();
        }
        return instance;
    }

    public void fetchConfig(final Callback<ConfigResult> callback) {

        FetchCallback fetchCallback = new FetchCallback() {
            @Override
            public void onSuccess() {
                // Values are read only after the fetch completes. The map keys become the
                // top-level JSON fields that IapOffersConfig ("iapOffers") and ShutdownConfigStore
                // ("multiplayerShutdownConfig") look up later.
                Map<String, String> items = new HashMap<>();
                items.put("segmentedContents", getValue("segmentedContents"));
                items.put("homeBanner", getValue("homeBanner"));
                items.put("iapOffers", getValue("iapOffers"));
                items.put("intersitialSkips", getValue("intersitialSkips"));
                items.put("multiplayerShutdownConfig", getValue("multiplayerShutdownConfig"));

                ConfigResult result = new ConfigResult(items);
                callback.onSuccess(result);
            }
        };

        RemoteConfig.getInstance().fetchConfig(fetchCallback);
    }

    private String getValue(String key) {
        return RemoteConfig.getInstance().getString(key);
    }
}
