/*
 * Decides whether the home banner may appear and, if so, hands the cached config to BannerView.
 * load parses the JSON held by BannerCache. display then applies the save-data switch and the
 * "homebanner_segmentedcontent" segment check, in that order, before calling render. render then
 * applies the banner's own text and requirement checks.
 */
package com.garvelor.moneyrace2.library.dashboard.homebanner;

import android.annotation.SuppressLint;

import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.segment.InvalidSegmentedContentException;
import com.garvelor.moneyrace2.library.segment.SegmentedContentNotFoundException;
import com.garvelor.moneyrace2.library.segment.SegmentedContentRepository;
import com.garvelor.moneyrace2.library.segment.SegmentedContentValidator;
import com.garvelor.moneyrace2.library.sync.SaveManager;

@SuppressLint("StringFormatMatches")
public class BannerLoader {

    private BannerView presenter;

    public BannerLoader(BannerView presenter) {
        this.presenter = presenter;
        new PreferencesStore(this.presenter.getContext());
    }

    /**
     * A missing segment definition and an invalid one both count as a mismatch, so either case
     * hides the banner instead of propagating an exception.
     */
    private Boolean isSegmentedContentMatch(UserStore player) {
        try {
            return SegmentedContentValidator.validate(player, SegmentedContentRepository
                    .getInstance()
                    .find("homebanner_segmentedcontent"));
        } catch (SegmentedContentNotFoundException e) {
            return false;
        } catch (InvalidSegmentedContentException e) {
            return false;
        }
    }

    public void load(UserStore player) {
        BannerConfig config = BannerConfig.fromJson(BannerCache.getInstance().getBannerJson());
        this.display(config, player);
    }

    private void display(BannerConfig config, UserStore player) {
        if (!this.isEligible()) {
            return;
        }

        if (config == null) {
            return;
        }

        if (!isSegmentedContentMatch(player)) {
            return;
        }

        this.presenter.render(config);
    }

    /**
     * Any exception while reading the save data counts as not eligible, so the banner is skipped.
     */
    private Boolean isEligible() {
        try {
            return SaveManager.getInstance().getSaveData().isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
