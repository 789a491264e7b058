/*
 * Writes a multiplayerShutdownConfig into the live-ops title data, refreshes ShutdownConfigStore
 * and builds a fresh ShutdownState from it, then checks isOpen and isWarning for each phase. A
 * config with no phase and a JSON null config are both expected to give an open state with no
 * warning.
 */
package com.garvelor.moneyrace2.library.shutdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvelor.moneyrace2.library.MyApplication;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live-ops shutdown phase: 0 open, 1 open with a warning, 2 closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ShutdownStateTest {
    /**
     * nextPhaseDate and the warning text are fixed, so only the phase varies between cases.
     */
    private static ShutdownState stateForPhase(int phase) throws Exception {
        return stateFor("{\"currentShutdownPhase\":" + phase + ",\"nextPhaseDate\":0,\"warningMessageText\":\"Closing\"}");
    }

    /**
     * Takes an Object so both a JSON string and JSONObject.NULL can be put. Order matters: the
     * title data is written and the store refreshed before the singleton is cleared, so the
     * getInstance that follows builds from the new config rather than returning an instance cached
     * by an earlier call.
     */
    private static ShutdownState stateFor(Object config) throws Exception {
        // A String value is stored as text under the key, not as a nested JSON object.
        MyApplication.getInstance().getSession().setLiveOpsTitleDataJson(new JSONObject().put("multiplayerShutdownConfig", config).toString());
        ShutdownConfigStore.getInstance().refresh();
        Field instance = ShutdownState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ShutdownState.getInstance();
    }

    @Test
    public void phaseDecidesOpenAndWarning() throws Exception {
        ShutdownState open = stateForPhase(0);
        assertTrue(open.isOpen());
        assertFalse(open.isWarning());

        ShutdownState warning = stateForPhase(1);
        assertTrue(warning.isOpen());
        assertTrue(warning.isWarning());
        // The warningMessageText from the JSON comes back through getWarningMessage.
        assertEquals("Closing", warning.getConfig().getWarningMessage());

        assertFalse(stateForPhase(2).isOpen());
    }

    @Test
    public void aConfigWithoutAPhaseOrANullConfigIsOpen() throws Exception {
        ShutdownState noPhase = stateFor("{\"warningMessageText\":\"Soon\"}");
        assertTrue(noPhase.isOpen());
        assertFalse(noPhase.isWarning());
        // JSONObject.NULL stores an explicit null under the key, unlike the previous case, which
        // omits the phase, and it still yields an open state.
        assertTrue(stateFor(JSONObject.NULL).isOpen());
    }
}
