/*
 * Sets liveOpsEnabled in the stored core config, reloads the save data and fetches through
 * ConfigManager, first with the flag off and then on. With it off the test expects no live-ops
 * title data and the RemoteConfig fallback for intersitialSkips. With it on it expects the fetched
 * value 9999 and an empty offers list in IapOffersConfig.
 */
package com.garvelor.moneyrace2.library.liveops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.config.RemoteConfig;
import com.garvelor.moneyrace2.library.offers.IapOffersConfig;
import com.garvelor.moneyrace2.library.sync.SaveManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Live-ops config is fetched only when the save data enables it, and feeds RemoteConfig and the offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ConfigManagerTest {
    /**
     * Order matters: the core config is written before SaveManager.load so the reloaded save data
     * sees the flag, and the main looper is idled last so work queued on the main thread by the
     * fetch has run before the caller asserts.
     */
    private static void fetchWithLiveOps(boolean enabled) {
        MyApplication app = MyApplication.getInstance();
        app.getSession().setCoreConfigJson("{\"liveOpsEnabled\":" + enabled + "}");
        SaveManager.getInstance().load();
        ConfigManager.getInstance(app).fetchConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchFillsLiveOpsDataOnlyWhenEnabled() throws Exception {
        // Clears the ConfigManager singleton by reflection so getInstance builds a fresh one here
        // instead of reusing one left by an earlier test.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferencesStore session = MyApplication.getInstance().getSession();

        fetchWithLiveOps(false);
        assertEquals("", session.getLiveOpsTitleDataJson());
        // Getting the fallback 7 back shows the disabled fetch set no remote value for this key.
        assertEquals(Long.valueOf(7), RemoteConfig.getLong("intersitialSkips", 7L));

        fetchWithLiveOps(true);
        assertEquals(Long.valueOf(9999), RemoteConfig.getLong("intersitialSkips", 7L));
        assertEquals("[]", IapOffersConfig.getInstance().getOffersJson());
    }
}
