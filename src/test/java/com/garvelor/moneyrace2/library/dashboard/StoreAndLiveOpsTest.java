/*
 * Runs the whole app from ActivitySplash to ActivityDashboard and checks the store, the premium
 * overlay, rewarded video, interstitials and what remote config shows. start() queues
 * remote-config values, replaces the ConfigManager singleton, launches and stops the splash, and
 * waits for race levels and a loaded config; the tests then open the store from the bottom bar.
 * The server's paid flag, BillingClient.completeNextPurchase and Appodeal.loadForTest decide
 * whether a purchase or an ad goes through. These values outlive a test, so the @After method
 * clears each key in LIVE_OPS, fetches again and resets paid.
 */
package com.garvelor.moneyrace2.library.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient;
import com.appodeal.ads.Appodeal;
import com.garvelor.moneyrace2.library.ActivitySplash;
import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.liveops.ConfigManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The store and its purchases, premium, rewarded video, interstitials, and what live-ops config shows. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndLiveOpsTest {
    private static final String[] LIVE_OPS = {"iapOffers", "homeBanner", "segmentedContents", "intersitialSkips"};

    /** Starts the app; the dashboard's live-ops fetch (as in a new process) brings the given values. */
    private static ActivityDashboard start(String... liveOps) throws Exception {
        // Arguments come as key/value pairs, so start("intersitialSkips", "1") sets one key; an
        // odd count reads past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < liveOps.length; i += 2) FirebaseRemoteConfig.fetchForTest(liveOps[i], liveOps[i + 1]);
        // Made before the launch; configLoaded is awaited on this same instance at the end, so the
        // app must get it from getInstance.
        ConfigManager config = newConfigManager();
        // Called before the splash launches; its result is not used here.
        AppHost.server();
        Activity splash = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ActivitySplash.class));
        ActivityDashboard d = AppHost.waitFor(ActivityDashboard.class);
        // Robolectric never stops the finished splash: its watchdog would queue a lasting "Loading..." crouton
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(splash);
        Crouton.cancelAllCroutons();
        // A non-empty race level list is the sign that the dashboard has loaded.
        AppHost.waitUntil(() -> ((ListView) d.findViewById(R.id.ListViewRaceLevels)).getCount() > 0);
        AppHost.waitUntil(() -> config.configLoaded);
        return d;
    }

    /** The singleton keeps an earlier test's storage; a new one, as in a new process. */
    private static ConfigManager newConfigManager() throws Exception {
        // Reflection clears the private static field named instance, so the getInstance call below
        // builds a new manager; renaming that field breaks this helper.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void liveOpsBackToDefaults() throws Exception {
        // A null value for each key, then a fetch by a fresh manager, with the looper idled so
        // that fetch is handled before the next test starts.
        for (String key : LIVE_OPS) FirebaseRemoteConfig.fetchForTest(key, null);
        newConfigManager().fetchConfig();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.server().paid = false;
    }

    private static PreferencesStore session() {
        return MyApplication.getInstance().getSession();
    }

    private static void tap(ListView l, int position) {
        // Clicks a row the way a user's tap does, with a view the adapter builds for that position
        // and an id of 0.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, 0);
    }

    private static ListView store(ActivityDashboard d) {
        // The store list is looked up only after the bottom-bar click has opened it.
        d.findViewById(R.id.iv_bottom_bar_addons).performClick();
        return (ListView) d.findViewById(R.id.ListViewAddOns);
    }

    private static void shows(String text) {
        AppHost.waitUntil(() -> AppHost.texts().contains(text));
    }

    /**
     * Counts wall-clock time, not looper time: the condition turns true only after ms
     * milliseconds, so AppHost.waitUntil keeps polling at least that long.
     */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppHost.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void storeListsPricesAndGrantsOnlyAPaidPurchase() throws Exception {
        ActivityDashboard d = start();
        ListView l = store(d);
        // Row 2's price appears only after the price lookup, so the test waits for "$0.99" before
        // tapping.
        AppHost.waitUntil(() -> "$0.99".equals(((TextView) l.getAdapter().getView(2, null, l).findViewById(R.id.tv_price)).getText().toString()));
        AppHost.server().paid = true; // the server would validate: only the billing answer keeps this purchase unpaid
        tap(l, 2);
        // A full second with no completed message shows that the paid flag alone grants nothing
        // while billing has not completed the purchase.
        idle(1000);
        assertFalse(AppHost.texts().contains(d.getString(StringIds.iap_purchase_completed)));

        // Only after completeNextPurchase does the same tap on row 2 bring the completed message.
        BillingClient.completeNextPurchase();
        tap(l, 2);
        shows(d.getString(StringIds.iap_purchase_completed));
    }

    @Test
    public void premiumOverlayBuysItem800() throws Exception {
        ActivityDashboard d = start();
        store(d);
        AppHost.waitUntil(() -> d.findViewById(R.id.rl_money_race_premium).isShown());
        d.findViewById(R.id.rl_money_race_premium).performClick();
        shows(d.getString(StringIds.iap_activate_premium_for, "$0.99"));
        AppHost.server().paid = true;
        BillingClient.completeNextPurchase();
        d.premiumOverlayView.findViewById(R.id.button_activate).performClick();
        shows(d.getString(StringIds.iap_money_race_premium_purchased));
        // The overlay reference on the dashboard is cleared once premium is bought.
        assertNull(d.premiumOverlayView);
        shows(d.getString(StringIds.iap_purchase_completed));
    }

    @Test
    public void rewardedVideoNeedsALoadedAdAndThenAddsSpins() throws Exception {
        ActivityDashboard d = start();
        ListView l = store(d);
        // Row 1 shows the not-available message while no ad is loaded; after
        // Appodeal.loadForTest(128) the same tap must bring the HUD spins to 13 / 10.
        tap(l, 1);
        shows(d.getString(StringIds.promo_not_available));
        Appodeal.loadForTest(128);
        tap(l, 1);
        AppHost.waitUntil(() -> "13 / 10".equals(((TextView) d.findViewById(R.id.tv_hud_spins)).getText().toString()));
    }

    @Test
    public void interstitialWaitsForTheLiveOpsSkipCount() throws Exception {
        ActivityDashboard d = start("intersitialSkips", "1");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ListView levels = (ListView) d.findViewById(R.id.ListViewRaceLevels);
        Appodeal.loadForTest(3);
        tap(levels, 0);
        // Polls up to 3000 times, each step moving the main looper 20 ms on and sleeping 10 ms,
        // until some activity has been started.
        for (int t = 0; t < 3000 && app.peekNextStartedActivity() == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // no AppHost.waitUntil: it would open the game
            Thread.sleep(10);
        }
        assertEquals(ActivityGame.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // The live-ops count is 1, and after this one start the skip counter is 1 while
        // Appodeal.isLoaded(3) stays true, so the ad loaded before was not used.
        assertEquals(1, session().getInterstitialSkips()); // below the live-ops count the game opens with no ad
        assertTrue(Appodeal.isLoaded(3));
    }

    @Test
    public void liveOpsConfigShowsTheHomeBannerAndAnOfferOnceItsTurnsArePlayed() throws Exception {
        // The offer asks for minUserTotalTurnsPlayed 5 and lasts until finishDate; the banner's
        // segmented content lists both segments 0 and 1 of 2 as eligible.
        ActivityDashboard d = start("iapOffers", "[{\"iapId\":1000,\"liveOpsEventId\":\"ev1\",\"nameText\":\"Turns offer\",\"price\":1.99,"
                        + "\"featuresDescriptionsText\":[\"spins\"],\"callToActionText\":\"Get it\",\"iconDrawableResourceName\":\"icon_level_1\","
                        + "\"startDate\":0,\"finishDate\":4102444800000,\"ineligibilityConditions\":[],\"minUserTotalTurnsPlayed\":5}]",
                "segmentedContents", "[{\"segmentedContentId\":\"homebanner_segmentedcontent\",\"segmentsSize\":2,\"eligibleSegments\":[0,1]}]",
                "homeBanner", "{\"version\":1,\"homeBannerId\":\"b1\",\"imageURL\":\"drawable://" + R.drawable.icon_level_1
                        + "\",\"clickURL\":\"http://x\",\"text\":\"Banner text\",\"textSize\":\"14\",\"textPadding\":\"0,0,0,0\","
                        + "\"textMargin\":\"0,0,0,0\",\"requirePlayerStats\":[]}");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d); // the player comes back: the dashboard reloads
        shows("Banner text");
        assertFalse(d.findViewById(R.id.layout_promotion).isShown()); // skipped: fewer turns played than the offer asks
        assertFalse(d.findViewById(R.id.iv_icon_promotion).isShown());
        // 6 turns is above the offer's minimum of 5, so the next resume must show it.
        session().setTotalTurnsPlayed(6);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
        shows("Turns offer");
        assertTrue(d.findViewById(R.id.iv_icon_promotion).isShown());
    }
}
