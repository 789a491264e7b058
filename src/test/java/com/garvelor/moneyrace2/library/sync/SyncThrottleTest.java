/*
 * Calls AppHost.server() and then SyncThrottle.refresh three times. The first call fetches, stamps
 * the core-config load time and enables live ops in the save data. The second comes inside the 8 h
 * window and calls back before returning. The third, after AppHost.stopServer and with the stamp
 * set 9 h back, never calls back and leaves the stamp old. A second test launches ActivitySplash
 * and waits until the stored core config mentions liveOpsEnabled.
 */
package com.garvelor.moneyrace2.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garvelor.moneyrace2.library.ActivitySplash;
import com.garvelor.moneyrace2.library.AppHost;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Background sync: a fetch only when the last one is 8 h old, kept as save data; a failed fetch stays stale; the splash starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SyncThrottleTest {
    @Test
    public void fetchesOnlyWhenStaleAndKeepsFailuresStale() throws Exception {
        AppHost.server();
        PreferencesStore storage = MyApplication.getInstance().getStorage();
        // A one-element array lets the lambda count callbacks, since a plain local int could not
        // be changed from inside it.
        int[] done = {0};
        SuccessCallback cb = () -> done[0]++;

        SyncThrottle.getInstance().refresh(cb);
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so
        // callbacks queued there can run. It stops as soon as one arrives.
        for (int i = 0; i < 500 && done[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, done[0]);
        // The stamp must fall within the last minute, so this fetch wrote it.
        assertTrue(storage.getCoreConfigLoadedTime() > System.currentTimeMillis() - 60_000);
        assertTrue(SaveManager.getInstance().getSaveData().isLiveOpsEnabled());

        // There is no wait here: the count is checked straight after the call, so with the config
        // under 8 h old, refresh calls back before returning.
        SyncThrottle.getInstance().refresh(cb);
        assertEquals(2, done[0]);

        AppHost.stopServer();
        // 9 × 3,600,000 ms is 9 h, past the 8 h limit, so this call tries to fetch.
        storage.setLastCoreConfigLoadedTime(System.currentTimeMillis() - 9 * 3600_000L);
        SyncThrottle.getInstance().refresh(cb);
        // Waits all 300 rounds, about 3 s, because the check is that nothing arrives.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, done[0]);
        // The failed fetch left the stamp older than 8 h, so the config still counts as stale.
        assertTrue(storage.getCoreConfigLoadedTime() < System.currentTimeMillis() - 8 * 3600_000L);
    }

    @Test
    public void theSplashSyncKeepsTheCoreConfig() {
        AppHost.server();
        AppHost.launch(new Intent(MyApplication.getInstance(), ActivitySplash.class));
        // The splash's sync has finished once the stored core config JSON contains liveOpsEnabled.
        AppHost.waitUntil(() -> MyApplication.getInstance().getStorage().getCoreConfigJson().contains("liveOpsEnabled"));
        assertTrue(SaveManager.getInstance().getSaveData().isLiveOpsEnabled());
    }
}
