/*
 * Holds the fetched key-to-string map and turns it into a flat JSON object.
 */
package com.garvelor.moneyrace2.library.liveops.fetch;

import java.util.Map;

import org.json.JSONObject;

public class ConfigResult {

    private final Map<String, String> values;

    public ConfigResult(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Each value stays a JSON string, not a nested object, e.g. {"iapOffers":"[...]"}, so readers
     * parse each field a second time.
     */
    public String toJson() {
        return new JSONObject(getValues()).toString();
    }
}
