/*
 * Fills, styles and shows the home banner view from a BannerConfig, and logs impression and click
 * analytics. render first requires non-empty text and that every requirement holds. It then sets
 * the text, size, padding and margin, wires the click to open clickUrl, and loads the background
 * image. The view is hidden in the constructor and is made visible, with a shown event, only
 * inside the image loader's onLoaded callback.
 */
package com.garvelor.moneyrace2.library.dashboard.homebanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericEngagedEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericShownEvent;
import com.garvelor.moneyrace2.library.dashboard.DashboardCondition;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;
import com.garvelor.moneyrace2.library.image.loader.ViewCallback;

import java.util.Arrays;
import java.util.List;

@SuppressLint("StringFormatMatches")
public class BannerView {
    private View bannerView;
    private Context context;

    private TextView titleView;

    public BannerView(Activity activity, View bannerView) {
        this.context = activity;
        this.bannerView = bannerView;
        // Stays hidden until render's image callback makes it visible.
        this.bannerView.setVisibility(View.GONE);

        this.titleView = this.bannerView.findViewById(R.id.tv_home_banner_text_title);
    }

    private Boolean isGreaterOrEqual(float val, float thresh) {
        return val >= thresh;
    }

    private Boolean isLessThan(float val, float thresh) {
        return val < thresh;
    }

    private Boolean isLessOrEqual(float val, float thresh) {
        return val <= thresh;
    }

    private Boolean shouldShow(BannerConfig config) {
        if (config.getText().isEmpty()) {
            return false;
        }

        if (!allRequirementsMet(config)) {
            return false;
        }

        return true;
    }

    private void applyMargin(BannerConfig config) {
        // Needs at least four comma-separated entries, in left, top, right, bottom order. Fewer
        // throws IndexOutOfBoundsException, which render catches, leaving the margins unchanged.
        // Entries must not contain spaces: " 4" is not digits-only and is looked up as a resource
        // name. Example: "8,4,8,4" applies dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4).
        List<String> typedMargins = Arrays.asList(config.getTextMargin().split(","));
        Integer left = this.parseDimension(typedMargins.get(0));
        Integer top = this.parseDimension(typedMargins.get(1));
        Integer right = this.parseDimension(typedMargins.get(2));
        Integer bottom = this.parseDimension(typedMargins.get(3));

        AppUtils.setViewMargins(this.titleView, left, top, right, bottom);
    }

    private void applyPadding(BannerConfig config) {
        // Uses the same four-entry format as applyMargin, but the pixel values go to setPadding.
        List<String> typedPadding = Arrays.asList(config.getTextPadding().split(","));
        Integer left = this.parseDimension(typedPadding.get(0));
        Integer top = this.parseDimension(typedPadding.get(1));
        Integer right = this.parseDimension(typedPadding.get(2));
        Integer bottom = this.parseDimension(typedPadding.get(3));

        this.titleView.setPadding(left, top, right, bottom);
    }

    private void applyTextSize(BannerConfig config) {
        String textSize = config.getTextSize();

        // A digits-only value such as "14" sets 14sp. Any other value is taken as a dimen resource
        // name and applied in exact pixels.
        if (TextUtils.isDigitsOnly(textSize)) {
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
        } else {
            Integer resId = this.context.getResources().getIdentifier(textSize,
                    "dimen", this.context.getPackageName());
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(resId));
        }
    }

    /**
     * An empty requirement list returns true, so a banner with no requirements passes. The loop
     * stops at the first unmet requirement.
     */
    private Boolean allRequirementsMet(BannerConfig config) {
        Boolean passed = true;

        for (DashboardCondition requirement : config.getRequirements()) {
            passed = this.checkRequirement(requirement);

            if (!passed) {
                break;
            }
        }

        return passed;
    }

    public Context getContext() {
        return this.context;
    }

    public void render(final BannerConfig config) {
        // A config that fails the checks hides the view, which also removes a banner shown by an
        // earlier render.
        if (!this.shouldShow(config)) {
            this.bannerView.setVisibility(View.GONE);
            return;
        }

        this.titleView.setText(config.getText());

        // Each styling step has its own try, so a bad size, padding or margin string skips only
        // that step and the other steps still apply.
        try {
            this.applyTextSize(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.applyPadding(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.applyMargin(config);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The click opens clickUrl with ACTION_VIEW and then logs the engaged event with the
        // banner id.
        this.bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getClickUrl()));
                BannerView.this.context.startActivity(intent);
                BannerView.this.logClick(config.getBannerId());
            }
        });

        this.loadImage(config, new ViewCallback() {
            @Override
            public void onLoaded(View view) {
                BannerView.this.bannerView.setVisibility(View.VISIBLE);
                BannerView.this.logShown(config.getBannerId());
            }
        });
    }

    private Boolean checkRequirement(DashboardCondition condition) {
        // Only the totalTurnsPlayed stat is understood. A requirement naming any other stat fails,
        // which hides the banner.
        if (!condition.getName().equals("totalTurnsPlayed")) return false;
        return this.evaluateRequirement(condition);
    }

    private void logShown(String banner) {
        String type = this.getCtaType();
        CtaGenericShownEvent event = new CtaGenericShownEvent(this.getContext(), type, banner);
        event.send();
    }

    private Boolean isGreater(float val, float thresh) {
        return val > thresh;
    }

    /**
     * Shared by logShown and logClick, so both events carry the same CTA type and differ by banner
     * id.
     */
    private String getCtaType() {
        return this.context.getString(StringIds.analytics_event_cta_type_homebanner);
    }

    private void logClick(String banner) {
        String type = this.getCtaType();

        CtaGenericEngagedEvent event = new CtaGenericEngagedEvent(this.getContext(), type, banner);
        event.send();
    }

    /**
     * Compares the session's total turns, as the left operand, with the condition's value.
     * Example: operator ">=", value 10 and 12 turns played gives 12 >= 10, which is true. An
     * operator other than <, <=, >, >= or == leaves passed false.
     */
    private Boolean evaluateRequirement(DashboardCondition condition) {
        Boolean passed = false;

        String op = condition.getOperator();
        Integer value = Integer.valueOf(condition.getValue());

        MyApplication application = MyApplication.getInstance();
        Integer totalTurns = application.getSession().getTotalTurnsPlayed();

        if (op.equals("<")) {
            passed = this.isLessThan(totalTurns, value);
        } else if (op.equals("<=")) {
            passed = this.isLessOrEqual(totalTurns, value);
        } else if (op.equals(">")) {
            passed = this.isGreater(totalTurns, value);
        } else if (op.equals(">=")) {
            passed = this.isGreaterOrEqual(totalTurns, value);
        } else if (op.equals("==")) {
            passed = this.isEqual(totalTurns, value);
        }

        return passed;
    }

    private Boolean isEqual(float val, float thresh) {
        return val == thresh;
    }

    private void loadImage(BannerConfig config, ViewCallback callback) {
        String imageUrl = config.getImageUrl();
        ImageDisplay.getInstance().setBackgroundImage(imageUrl, this.bannerView, callback);
    }

    /**
     * A digits-only string is treated as dp and converted with AppUtils.dpToPx. Any other string
     * is looked up as a dimen in the app package and truncated to int. An unknown name yields id
     * 0, and getDimension then throws Resources.NotFoundException, which render catches.
     */
    private Integer parseDimension(String str) {
        Integer px = 0;

        if (TextUtils.isDigitsOnly(str)) {
            px = AppUtils.dpToPx(Integer.valueOf(str));
        } else {
            Integer resId = this.context.getResources().getIdentifier(str,
                "dimen", this.context.getPackageName());
            px = (int) this.context.getResources().getDimension(resId);
        }

        return px;
    }
}
