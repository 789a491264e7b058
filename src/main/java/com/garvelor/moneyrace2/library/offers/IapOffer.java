/*
 * Model of one time-limited in-app purchase offer, plus the parsing that builds it from remote
 * JSON. parseList walks a JSON array and hands each element to parse. parse reads every field
 * strictly and falls back to an empty placeholder on any error, so one bad entry becomes a
 * placeholder instead of an exception. isActive is false for that placeholder. isActive and
 * isMinTurnsMet are the checks OfferManager uses to filter offers, and the two sku methods map
 * numeric ids to store SKU strings and back.
 */
package com.garvelor.moneyrace2.library.offers;

import android.graphics.drawable.Drawable;

import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IapOffer {

    private int iapId;
    private String liveOpsEventId;
    public String nameText;
    public ArrayList<String> features;
    public String callToActionText;
    public Drawable icon;
    public Date startDate;
    public Date finishDate;
    public ArrayList<String> ineligibilityConditions;
    /**
     * The player must have played strictly more turns than this; see isMinTurnsMet.
     */
    private int minUserTotalTurnsPlayed;

    public IapOffer(int iapId, String liveOpsEventId, String nameText,
                    float price, ArrayList<String> features,
                    String callToActionText, Drawable icon,
                    Date startDate, Date finishDate,
                    ArrayList<String> ineligibilityConditions,
                    int minUserTotalTurnsPlayed
    ) {

        this.iapId = iapId;
        this.liveOpsEventId = liveOpsEventId;
        this.nameText = nameText;
        this.features = features;
        this.callToActionText = callToActionText;
        this.icon = icon;
        this.startDate = startDate;
        this.finishDate = finishDate;
        this.ineligibilityConditions = ineligibilityConditions;
        this.minUserTotalTurnsPlayed = minUserTotalTurnsPlayed;
    }

    /**
     * Placeholder returned by parse on failure. Start and finish at epoch 0 make isActive false
     * for any current time, and 999999 fails isMinTurnsMet for every total up to 999999.
     */
    private static IapOffer createEmpty() {

        return new IapOffer(
                0, "", "", (float) 0,
                new ArrayList<String>(), "", null, new Date(0),
                new Date(0), new ArrayList<String>(), 999999
        );
    }

    public String getLiveOpsEventId() {
        return liveOpsEventId;
    }

    /**
     * Unknown ids, including the placeholder's 0, give an empty SKU.
     */
    public String getSku() {
        return IapOffer.idToSku(iapId);
    }

    /**
     * Active when start <= now <= finish, both ends inclusive, in milliseconds. E.g. start 1000
     * and finish 2000: now 2000 is active, now 2001 is not.
     */
    public Boolean isActive() {
        Date now = new Date();
        Boolean result = false;
        if (now.getTime() >= startDate.getTime()) {
            if (now.getTime() > finishDate.getTime()) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Every key is required. getInt, getString and getLong throw on a missing or mistyped key, and
     * the catch then returns the placeholder instead.
     */
    public static IapOffer parse(String jsonData) {
        IapOffer iapOffer = IapOffer.createEmpty();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            Integer iapId = jsonObj.getInt("iapId");
            String liveOpsEventId = jsonObj.getString("liveOpsEventId");
            String nameText = jsonObj.getString("nameText");

            Float price = (float) jsonObj.getDouble("price");

            ArrayList<String> features = new ArrayList<>();
            // The field is read as text and parsed as an array, so a string holding JSON array
            // text is accepted.
            JSONArray featuresJsonArray = new JSONArray(jsonObj.getString("featuresDescriptionsText"));
            for (int i = 0; i < featuresJsonArray.length(); i++) {
                features.add(featuresJsonArray.getString(i));
            }

            String callToActionText = jsonObj.getString("callToActionText");

            Drawable icon = AppUtils.getDrawableByName(
                    jsonObj.getString("iconDrawableResourceName"),
                    MyApplication.getAppContext()
            );

            // startDate and finishDate are epoch milliseconds.
            final Long startDateValue = jsonObj.getLong("startDate");
            final Date startDate = new Date(startDateValue);

            final Long finishDateValue = jsonObj.getLong("finishDate");
            final Date finishDate = new Date(finishDateValue);

            ArrayList<String> ineligibilityConditions = new ArrayList<>();
            JSONArray ineligibilityConditionsJsonArray = new JSONArray(jsonObj.getString("ineligibilityConditions"));
            for (int i = 0; i < ineligibilityConditionsJsonArray.length(); i++) {
                ineligibilityConditions.add(ineligibilityConditionsJsonArray.getString(i));
            }

            // An offer is built only after every field has been read, so a partly read offer never
            // escapes.
            Integer minUserTotalTurnsPlayed = jsonObj.getInt("minUserTotalTurnsPlayed");

            iapOffer = new IapOffer(
                    iapId,
                    liveOpsEventId,
                    nameText,
                    price,
                    features,
                    callToActionText,
                    icon,
                    startDate,
                    finishDate,
                    ineligibilityConditions,
                    minUserTotalTurnsPlayed
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iapOffer;
    }

    /**
     * Strictly greater: with a threshold of 10, 10 turns fails and 11 passes.
     */
    public Boolean isMinTurnsMet(int totalTurnsPlayed) {
        return totalTurnsPlayed > minUserTotalTurnsPlayed;
    }

    public static List<IapOffer> parseList(String jsonData) {
        List<IapOffer> response = new ArrayList<IapOffer>();
        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            for (int i = 0; i < (jsonArray.length()); i++) {
                JSONObject iapOfferJson = jsonArray.getJSONObject(i);
                // Each element is parsed on its own, so a malformed element becomes a placeholder
                // while the rest still parse. Input that is not an array, or an element that is
                // not an object, ends the loop and returns only the offers read so far.
                IapOffer iapOffer = IapOffer.parse(iapOfferJson.toString());
                response.add(iapOffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only the two known SKUs map to 1000 and 1001; any other string gives 0, and a null sku
     * throws.
     */
    public static int skuToId(String sku) {
        int result = 0;
        if (sku.equals("special_time_limited_offer_181_sku")) {
            result = 1000;
        } else if (sku.equals("special_time_limited_offer_182_sku")) {
            result = 1001;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Inverse of skuToId; any id other than 1000 or 1001 gives an empty string.
     */
    public static String idToSku(int id) {
        String result = "";
        switch (id) {
            case 1000:
                result = "special_time_limited_offer_181_sku";
                break;
            case 1001:
                result = "special_time_limited_offer_182_sku";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }
}
