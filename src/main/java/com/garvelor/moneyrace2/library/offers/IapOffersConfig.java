/*
 * Lazily created holder of the raw iapOffers JSON text from the live-ops title data kept in the
 * session. Construction and each refresh read that title data. Empty title data or a parse failure
 * keeps the previous value, which starts as an empty string.
 */
package com.garvelor.moneyrace2.library.offers;

import com.garvelor.moneyrace2.library.MyApplication;

import org.json.JSONObject;

public class IapOffersConfig {

    private static IapOffersConfig instance = null;

    /**
     * Array text that OfferManager hands to IapOffer.parseList on every selection.
     */
    private String offersJson;

    private IapOffersConfig() {
        load();
    }

    public static IapOffersConfig getInstance() {
        if (instance == null) {
            instance = new IapOffersConfig();
        }
        return instance;
    }

    /**
     * Starts empty so that a failed first refresh still leaves a non-null value.
     */
    private void load() {
        this.offersJson = "";
        refresh();
    }

    public String getOffersJson() {
        return offersJson;
    }

    public void refresh() {
        String jsonData = MyApplication.getInstance().getSession().getLiveOpsTitleDataJson();
        // Empty title data leaves offersJson unchanged.
        if (jsonData.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString throws when the key is missing, so the old value is kept.
            this.offersJson = jsonObject.getString("iapOffers");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
