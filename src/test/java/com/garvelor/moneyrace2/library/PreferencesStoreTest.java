/*
 * Robolectric tests of PreferencesStore that build fresh instances on one application context, so
 * a value one instance writes is expected to be read by another. They cover the music, vibration
 * and game-sound toggles and a per-event completion state. They also cover flags and a tutorial
 * step scoped by useScope to a level name. The last case covers the stored device code and user
 * id, and how AppUtils.clearSession removes them.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvelor.moneyrace2.library.liveops.status.CompletionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings persist, per-level flags live in the level's own file, the stored ct reads back through the cipher path. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStoreTest {
    /**
     * Every store in these tests is built on this one application, so within a test they all see
     * the same storage.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void settingsPersistAcrossInstances() {
        // Checked before anything writes it, so this is the default for music: on.
        assertTrue(new PreferencesStore(ctx).isMusicEnabled());
        new PreferencesStore(ctx).setMusicEnabled(false);
        new PreferencesStore(ctx).setVibrationEnabled(false);
        PreferencesStore store = new PreferencesStore(ctx);
        assertFalse(store.isMusicEnabled());
        assertFalse(store.isVibrationEnabled());
        // Game sounds were never written, so this shows that turning the other two off left it at
        // its default of on.
        assertTrue(store.isGameSoundsEnabled());
        // An event id with no stored state reads as NOT_COMPLETED.
        assertEquals(CompletionStatus.NOT_COMPLETED, store.getLiveOpsEventState("e1"));
        store.setLiveOpsEventState("e1", CompletionStatus.COMPLETED);
        assertEquals(CompletionStatus.COMPLETED, new PreferencesStore(ctx).getLiveOpsEventState("e1"));
    }

    @Test
    public void levelFlagsAreScopedToTheLevel() {
        PreferencesStore store = new PreferencesStore(ctx);
        // Before any useScope call, marking the flag has no visible effect: isLevelStarted still
        // reads false.
        store.markLevelStartedFlag();
        assertFalse(store.isLevelStarted());

        store.useScope("level-1", ctx);
        store.markLevelStartedFlag();
        store.setTutorialStep(3);

        PreferencesStore other = new PreferencesStore(ctx);
        other.useScope("level-2", ctx);
        // Another instance scoped to a different level sees neither the flag nor step 3 written
        // under level-1, and the step reads 0.
        assertFalse(other.isLevelStarted());
        assertEquals(0, other.getTutorialStep());
        // A null scope also reads false, so it does not fall back to level-1's values.
        other.useScope(null, ctx);
        assertFalse(other.isLevelStarted());
        other.useScope("level-1", ctx);
        assertTrue(other.isLevelStarted());
        assertFalse(other.isLevelFinished());
        assertEquals(3, other.getTutorialStep());
        // The unscoped store reads this flag name as false, so level-1's mark stayed in that
        // level's storage.
        assertFalse(new PreferencesStore(ctx).getFlag("lvlstarted_evnt"));
    }

    @Test
    public void storedCtReadsBackAndClearSessionDropsIt() {
        PreferencesStore store = new PreferencesStore(ctx);
        // A short and a longer code are each written and then read through a new instance.
        for (String ct : new String[]{"12345", "0f8e2c1a-7b3d-4e5f-9a6b-1c2d3e4f5a6b"}) {
            store.setVersionDeviceCode(ct);
            assertEquals(ct, new PreferencesStore(ctx).getVersionDeviceCode());
        }
        store.setUserId("u1");
        // clearSession gets only the context, yet the instance made earlier then reads empty
        // strings for both values it wrote.
        AppUtils.clearSession(ctx);
        assertEquals("", store.getVersionDeviceCode());
        assertEquals("", store.getUserId());
    }
}
