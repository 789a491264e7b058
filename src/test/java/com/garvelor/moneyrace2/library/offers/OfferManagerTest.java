/*
 * Builds two live-ops offers, loads them through the title data into IapOffersConfig, and drives
 * an OfferManager over a view tree assembled by hand. A premium user should be shown the second
 * offer, because the first carries a premium ineligibility condition. A second activation while
 * that offer is visible should return false. Once the second offer's live-ops event is marked
 * completed, no offer should be left to select.
 */
package com.garvelor.moneyrace2.library.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.liveops.status.CompletionStatus;
import com.garvelor.moneyrace2.library.offers.exceptions.NoSuitableOfferException;
import com.garvelor.moneyrace2.library.sync.SaveManager;

import info.hoang8f.widget.FButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Offers from the live-ops "iapOffers": a premium player skips the premium-excluded one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class OfferManagerTest {
    /**
     * Only iapId, liveOpsEventId and the ineligibilityConditions array vary. Every other field,
     * including the start and finish dates, is the same for each offer built here.
     */
    private static String offer(int iapId, String eventId, String conditions) {
        return "{\"iapId\":" + iapId + ",\"liveOpsEventId\":\"" + eventId + "\",\"nameText\":\"Offer\",\"price\":1.99,"
                + "\"featuresDescriptionsText\":[\"spins\"],\"callToActionText\":\"Buy\",\"iconDrawableResourceName\":"
                + "\"icon_level_1\",\"startDate\":0,\"finishDate\":4102444800000,\"ineligibilityConditions\":"
                + conditions + ",\"minUserTotalTurnsPlayed\":0}";
    }

    @Test
    public void showsFirstEligibleOfferAndCountsDown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AppUtils.appContext = activity;
        PreferencesStore session = MyApplication.getInstance().getSession();
        // liveOpsEnabled is written before SaveManager.load so the loaded save data reports live
        // ops on before the offers are read.
        session.setCoreConfigJson("{\"liveOpsEnabled\":true}");
        SaveManager.getInstance().load();
        // Five turns played clears each offer's minUserTotalTurnsPlayed of 0.
        session.setTotalTurnsPlayed(5);
        // The iapOffers value is put as a string holding a JSON array, so the title data carries
        // the offers as text. Offer 1000 is excluded for premium users and offer 1001 has no
        // conditions.
        session.setLiveOpsTitleDataJson(new JSONObject().put("iapOffers", "[" + offer(1000, "ev_a", "[\"premium\"]")
                + "," + offer(1001, "ev_b", "[]") + "]").toString());
        // refresh comes after the title data is written so the config sees these two offers.
        IapOffersConfig.getInstance().refresh();

        // Builds the layout in code instead of inflating one. Five widgets get the title, icon,
        // features list, activate-button and close ids and are added to one container.
        FrameLayout container = new FrameLayout(activity);
        View[] views = {new TextView(activity), new ImageView(activity), new ListView(activity), new FButton(activity), new ImageView(activity)};
        int[] ids = {R.id.tv_title, R.id.iv_icon, R.id.lv_features, R.id.button_activate, R.id.iv_close};
        for (int i = 0; i < ids.length; i++) {
            views[i].setId(ids[i]);
            container.addView(views[i]);
        }
        // The container starts GONE, so the isVisible check after tryActivate reflects the
        // activation rather than the starting state.
        container.setVisibility(View.GONE);
        OfferManager manager = new OfferManager(new OfferView(activity, container, null));
        // Being premium is what rules out offer 1000 with its "premium" condition.
        UserStore premium = new UserStore("{\"_id\":\"p1\",\"name\":\"n\",\"premium\":true}");

        // Offer 1000 is skipped and offer 1001 is shown, which the SKU check below confirms.
        assertTrue(manager.tryActivate(premium));
        assertTrue(manager.isVisible());
        assertEquals("special_time_limited_offer_182_sku", manager.getCurrentOffer().getSku());
        // Asked again while the first offer is still visible, tryActivate returns false.
        assertFalse(manager.tryActivate(premium));

        // With ev_b completed, offer 1001 is out and offer 1000 is still premium-excluded, so
        // selectOffer must throw rather than return an offer.
        session.setLiveOpsEventState("ev_b", CompletionStatus.COMPLETED);
        assertThrows(NoSuitableOfferException.class, () -> manager.selectOffer(premium));
    }
}
