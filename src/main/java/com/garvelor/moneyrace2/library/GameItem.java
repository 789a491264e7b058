/*
 * Holds one game item read from a JSON object. The id, type, subtype and pid are copied into
 * fields, while the name, description and details objects are kept as JSON text. Each details
 * accessor parses detailsJson afresh on every call and reads one key. When the key is absent or
 * parsing fails, it returns a default such as 0, "", false, an empty array or null instead of
 * throwing. getForSaleFigures combines several of those readings into marked-up sale numbers.
 * Name, description and zone name become display text through AppUtils.getLocalizedText.
 */
package com.garvelor.moneyrace2.library;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameItem {
    private String objectId;
    public int type;
    public int subtype;
    public long pid;
    /**
     * These hold serialized JSON objects and start as "". new JSONObject("") throws, so an item
     * without details sends every accessor to its catch and default.
     */
    private String nameJson;
    private String descriptionJson;
    private String icon;
    private String detailsJson;

    public GameItem() {
        resetFields();
    }

    /**
     * -1 and "" mark values that parseJson didn't set; isFinanceSubtype sees -1 as no match.
     */
    private void resetFields() {
        objectId = "";
        type = -1;
        subtype = -1;
        pid = -1;
        nameJson = "";
        descriptionJson = "";
        icon = "";
        detailsJson = "";
    }

    public String getDescription() {
        return AppUtils.getLocalizedText(descriptionJson);
    }

    /**
     * Only keys that are present overwrite fields, so absent keys keep their reset defaults. The
     * first key of the wrong type, such as a "name" that isn't an object, throws and ends parsing,
     * keeping the fields set before it. Unparseable JSON leaves every field at its default.
     */
    public void parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("_id"))
                objectId = object.getString("_id");
            if (object.has("type"))
                type = object.getInt("type");
            if (object.has("subtype"))
                subtype = object.getInt("subtype");
            if (object.has("pid"))
                pid = object.getLong("pid");
            if (object.has("name"))
                nameJson = object.getJSONObject("name").toString();
            if (object.has("description"))
                descriptionJson = object.getJSONObject("description").toString();
            if (object.has("icon"))
                icon = object.getString("icon");
            if (object.has("details"))
                detailsJson = object.getJSONObject("details").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reparses detailsJson on each call. A missing "available_money" key and a parse failure both
     * give 0, so the two can't be told apart. The getters below follow the same shape for their
     * own keys.
     */
    public long getAvailableMoney() {
        long am = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("available_money"))
                am = details.getLong("available_money");
        } catch (Exception e) {
            e.printStackTrace();
            am = 0;
        }

        return am;
    }

    public long getCost() {
        long cost = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("cost"))
                cost = details.getLong("cost");
        } catch (Exception e) {
            e.printStackTrace();
            cost = 0;
        }

        return cost;
    }

    public long getCredit() {
        long c = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("credit"))
                c = details.getLong("credit");
        } catch (Exception e) {
            e.printStackTrace();
            c = 0;
        }

        return c;
    }

    public int getCurrentPrice() {
        int p = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("current_price"))
                p = details.getInt("current_price");
        } catch (Exception e) {
            e.printStackTrace();
            p = 0;
        }

        return p;
    }

    /**
     * Reads an object nested under "details" inside the details JSON. Returns null when it is
     * absent, isn't an object, or detailsJson doesn't parse, so callers must check for null.
     */
    public JSONObject getDetails() {
        JSONObject d = null;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("details"))
                d = details.getJSONObject("details");
        } catch (Exception e) {
            e.printStackTrace();
            d = null;
        }

        return d;
    }

    public long getDownpayment() {
        long d = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("downpayment"))
                d = details.getLong("downpayment");
        } catch (Exception e) {
            e.printStackTrace();
            d = 0;
        }

        return d;
    }

    /**
     * for_sale may arrive as a number or a boolean. A numeric value returns directly. getInt on a
     * boolean throws, and the catch parses again and maps true to 1 and false to 0. A missing key
     * gives 0.
     */
    public Integer getForSale() {
        Integer res = 0;

        try {
            JSONObject object = new JSONObject(detailsJson);
            if (object.has("for_sale"))
                return object.getInt("for_sale");
        } catch (Exception e) {
            e.printStackTrace();

            // fall back to reading the field as a boolean
            try {
                JSONObject object = new JSONObject(detailsJson);
                if (object.has("for_sale")) {
                    res = Boolean.valueOf(object.getBoolean("for_sale")) ? 1 : 0;
                    return res;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return res;
    }

    public int getForSaleModifier() {
        int m = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("for_sale_modifier"))
                m = details.getInt("for_sale_modifier");
        } catch (Exception e) {
            e.printStackTrace();
            m = 0;
        }

        return m;
    }

    public long getIncome() {
        long i = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("income"))
                i = details.getLong("income");
        } catch (Exception e) {
            e.printStackTrace();
            i = 0;
        }

        return i;
    }

    public int getInterests() {
        int i = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("interests"))
                i = details.getInt("interests");
        } catch (Exception e) {
            e.printStackTrace();
            i = 0;
        }

        return i;
    }

    /**
     * Returns false when the key is missing, isn't a boolean, or the details don't parse.
     * getIncomeSummary counts rental income only when this is true.
     */
    public Boolean isRented() {
        Boolean b = false;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("is_rented"))
                b = details.getBoolean("is_rented");
        } catch (Exception e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }

    public long getOriginalCost() {
        long c = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("original_cost"))
                c = details.getLong("original_cost");
        } catch (Exception e) {
            e.printStackTrace();
            c = 0;
        }

        return c;
    }

    /**
     * Returns the array from a freshly parsed object, so editing it doesn't change detailsJson. An
     * absent key gives a new empty array rather than null.
     */
    public JSONArray getPastPrices() {
        JSONArray pp = new JSONArray();

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("past_prices"))
                pp = details.getJSONArray("past_prices");
        } catch (Exception e) {
            e.printStackTrace();
            pp = new JSONArray();
        }

        return pp;
    }

    public long getPayment() {
        long p = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("payment"))
                p = details.getLong("payment");
        } catch (Exception e) {
            e.printStackTrace();
            p = 0;
        }

        return p;
    }

    public long getQuantity() {
        long q = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("quantity"))
                q = details.getLong("quantity");
        } catch (Exception e) {
            e.printStackTrace();
            q = 0;
        }

        return q;
    }

    public int getSalary() {
        int s = 0;

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("salary"))
                s = details.getInt("salary");
        } catch (Exception e) {
            e.printStackTrace();
            s = 0;
        }

        return s;
    }

    public String getStockId() {
        String res = "";

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("stock_id"))
                res = details.getString("stock_id");
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }

        return res;
    }

    /**
     * zone_name must be a JSON object, whose text is localized like the name. A string value makes
     * getJSONObject throw and yields "".
     */
    public String getZoneName() {
        String res = "";

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("zone_name"))
                res = AppUtils.getLocalizedText(details.getJSONObject("zone_name").toString());
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }

        return res;
    }

    /**
     * Applies the for_sale_modifier percentage to cost and downpayment, then scales the payment by
     * the new credit over the stored credit. Example: cost 1000, downpayment 200, modifier 10,
     * payment 50, credit 800. This gives downpayment 220, cost 1100, credit 880 and payment 44000
     * / 800 = 55. A negative modifier also rounds up, toward zero: 205 at -10 gives 205 - 20 =
     * 185.
     */
    public Map<String, Long> getForSaleFigures () {
        int modifier = getForSaleModifier();
        // The markup is rounded up: 205 * 10 / 100 is 20.5, so 21.
        long fs_downpayment = getDownpayment() + (long) Math.ceil((getDownpayment() * modifier) / 100.0);
        long fs_cost = getCost() + (long) Math.ceil((getCost() * modifier) / 100.0);
        // The new credit is the marked-up cost less the marked-up downpayment.
        long fs_credit = fs_cost - fs_downpayment;

        long fs_payment = 0;
        // Multiplying first means the result is rounded only once, at the division.
        long fs_total = getPayment() * fs_credit;
        try {
            // Rounded up. A zero credit throws ArithmeticException from the long division, caught
            // here so the payment becomes 0 instead of failing the whole map.
            fs_payment = -Math.floorDiv(-fs_total, getCredit());
        } catch (Exception e) {
            e.printStackTrace();
            fs_payment = 0;
        }

        // All four keys are put on every call, including when the payment falls back to 0.
        Map<String, Long> res = new HashMap<String, Long>();
        res.put("for_sale_downpayment", fs_downpayment);
        res.put("for_sale_cost", fs_cost);
        res.put("for_sale_credit", fs_credit);
        res.put("for_sale_payment", fs_payment);

        return res;
    }

    /**
     * When AppUtils.isNotEmptyText rejects the stored icon name, a fixed default icon path is
     * used; both cases share the same base URL.
     */
    public String getIconUrl() {
        String defaultIcon = "roundicons/21.png";
        if (AppUtils.isNotEmptyText(icon))
            return "https://api.game-server.example/img/game/icons/" + icon;
        else
            return "https://api.game-server.example/img/game/icons/" + defaultIcon;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return AppUtils.getLocalizedText(nameJson);
    }

    /**
     * True only for subtype 5 or 6; an item whose subtype was never parsed keeps -1 and gives
     * false.
     */
    public Boolean isFinanceSubtype() {
        if (subtype == 5 || subtype == 6)
            return true;
        else
            return false;
    }

    /**
     * Reports whether the details object has key k at all; unparseable details give false.
     */
    public Boolean hasKey(String k) {
        Boolean res = false;

        try {
            JSONObject details = new JSONObject(detailsJson);
            res = details.has(k);
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }

        return res;
    }

    /**
     * resetFields runs first so that keys missing from json leave the -1 and "" defaults.
     */
    public GameItem(String json) {
        resetFields();
        parseJson(json);
    }

    /**
     * Like the other details readers: "" for a missing key or unparseable details.
     */
    public String getActionType() {
        String res = "";

        try {
            JSONObject details = new JSONObject(detailsJson);
            if (details.has("action_type"))
                res = details.getString("action_type");
        } catch (Exception e) {
            e.printStackTrace();
            res = "";
        }

        return res;
    }
}
