/*
 * Holds one process-wide copy of the "homeBanner" string from the session's live-ops title data.
 * The string is loaded when the instance is first created and again on each reload call.
 */
package com.garvelor.moneyrace2.library.dashboard.homebanner;

import com.garvelor.moneyrace2.library.MyApplication;

import org.json.JSONObject;

public class BannerCache {

    private static BannerCache instance;
    private String bannerJson;

    private BannerCache() {
        this.reset();
    }

    public static BannerCache getInstance() {
        if (instance == null) {
            instance = new BannerCache();
        }

        return instance;
    }

    private void reset() {
        this.bannerJson = "";

        this.reload();
    }

    public String getBannerJson() {
        return this.bannerJson;
    }

    public void reload() {
        MyApplication app = MyApplication.getInstance();
        String liveOpsJson = app.getSession().getLiveOpsTitleDataJson();

        // With no live-ops data the banner JSON keeps its previous value, which is "" before any
        // successful load.
        if (liveOpsJson.isEmpty()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(liveOpsJson);
            // A parse error or a missing "homeBanner" key is only logged, so the previous value
            // also stays in place.
            this.bannerJson = json.getString("homeBanner");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
