/*
 * Pulls the remote live-ops settings at most once per process and passes them to the stores that
 * depend on them. fetchConfig returns early unless the save data reports live ops as enabled and
 * nothing has loaded yet. It then asks the fetcher singleton for a result. On success it writes
 * the result's JSON to preferences first, and only then tells the segmented-content, banner, offer
 * and shutdown stores to refresh.
 */
package com.garvelor.moneyrace2.library.liveops;

import android.content.Context;

import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.dashboard.homebanner.BannerCache;
import com.garvelor.moneyrace2.library.liveops.fetch.Callback;
import com.garvelor.moneyrace2.library.liveops.fetch.ConfigFetcher;
import com.garvelor.moneyrace2.library.liveops.fetch.ConfigResult;
import com.garvelor.moneyrace2.library.offers.IapOffersConfig;
import com.garvelor.moneyrace2.library.sync.SaveManager;
import com.garvelor.moneyrace2.library.segment.SegmentedContentRepository;
import com.garvelor.moneyrace2.library.shutdown.ShutdownConfigStore;

public class ConfigManager {

    /**
     * Lazy singleton without synchronization; only the first caller's context is used.
     */
    private static ConfigManager instance = null;

    /**
     * Set only inside onSuccess, so a failed or pending fetch leaves it false and a later call
     * fetches again. Calls made before the first success each start their own fetch.
     */
    public Boolean configLoaded = false;
    private PreferencesStore storage;

    private ConfigManager(Context context) {
        this.storage = new PreferencesStore(context);
    }

    /**
     * Any exception while reading the save data counts as disabled, so fetching is skipped instead
     * of failing.
     */
    private Boolean isEnabled() {
        try {
            return SaveManager.getInstance().getSaveData().isLiveOpsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The context matters only on the first call, when it builds the PreferencesStore; later
     * contexts are ignored.
     */
    public static ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    public void fetchConfig() {
        if (!isEnabled()) return;
        if (configLoaded) return;

        Callback<ConfigResult> callback = new Callback<ConfigResult>() {
            @Override
            public void onSuccess(ConfigResult result) {
                // The flag is set before the refreshes, so a refresh that throws still counts the
                // config as loaded.
                configLoaded = true;
                String json = result.toJson();
                storage.setLiveOpsTitleDataJson(json);
                SegmentedContentRepository.getInstance().loadContents();
                BannerCache.getInstance().reload();
                IapOffersConfig.getInstance().refresh();
                ShutdownConfigStore.getInstance().refresh();
            }
        };

        ConfigFetcher.getInstance().fetchConfig(callback);
    }
}
