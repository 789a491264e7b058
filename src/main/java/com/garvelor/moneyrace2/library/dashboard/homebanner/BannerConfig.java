/*
 * Parses the home banner JSON into a value object. It holds the image and click targets, the text
 * and its styling strings, and the player-stat conditions that gate display. fromJson returns
 * rather than throws on malformed input. It then gives a config with empty strings and no
 * requirements, which BannerView.render treats as nothing to show.
 */
package com.garvelor.moneyrace2.library.dashboard.homebanner;

import com.garvelor.moneyrace2.library.dashboard.DashboardCondition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerConfig {
    private String bannerId;
    private String imageUrl;
    private String clickUrl;
    private String textSize;
    /**
     * Kept as raw strings. BannerView expects margin and padding as four comma-separated entries
     * (left, top, right, bottom), each either a dp number or a dimen resource name.
     */
    private String textMargin;
    private String textPadding;

    private String text;

    /**
     * BannerView checks these one by one, and every one must hold for the banner to appear.
     */
    private List<DashboardCondition> requirements;

    /**
     * Argument order is text, textSize, textPadding, textMargin, which differs from the field
     * order, so callers must match this signature rather than the fields.
     */
    public BannerConfig(Integer version, String bannerId, String imageUrl, String clickUrl, String text, String textSize, String textPadding,  String textMargin, List<DashboardCondition> requirements) {
        this.bannerId = bannerId;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
        this.text = text;
        this.textSize = textSize;
        this.textPadding = textPadding;
        this.textMargin = textMargin;
        this.requirements = requirements;
    }

    public static BannerConfig fromJson(String raw) {
        // Built first so the catch block has a result to return when parsing fails part way.
        BannerConfig config = new BannerConfig(
            0,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            new ArrayList<DashboardCondition>()
        );

        // Every key read below is required. A missing or mistyped key throws, the catch logs it,
        // and the method returns the empty default, dropping anything already read.
        try {
            JSONObject json = new JSONObject(raw);
            Integer version = json.getInt("version");
            String bannerId = json.getString("homeBannerId");
            String imageUrl = json.getString("imageURL");
            String clickUrl = json.getString("clickURL");
            String text = json.getString("text");
            String textSize = json.getString("textSize");
            String textPadding = json.getString("textPadding");
            String textMargin = json.getString("textMargin");

            ArrayList<DashboardCondition> requirements = new ArrayList<>();
            // Each element must be a JSON object. It is re-serialized and handed to
            // DashboardCondition.parse. An empty array gives a config with no requirements, which
            // passes BannerView's requirement check.
            JSONArray array = json.getJSONArray("requirePlayerStats");

            for (int i = 0; i < array.length(); i++) {
                JSONObject cond = array.getJSONObject(i);
                DashboardCondition constraint = DashboardCondition.parse(cond.toString());
                requirements.add(constraint);
            }

            config = new BannerConfig(
                version,
                bannerId,
                imageUrl,
                clickUrl,
                text,
                textSize,
                textPadding,
                textMargin,
                requirements
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    public String getBannerId() {
        return this.bannerId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public List<DashboardCondition> getRequirements() {
        return this.requirements;
    }

    public String getTextMargin() {
        return textMargin;
    }

    public String getTextPadding() {
        return textPadding;
    }

    public String getTextSize() {
        return textSize;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public String getText() {
        return this.text;
    }
}
