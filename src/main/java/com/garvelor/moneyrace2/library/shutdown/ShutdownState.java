/*
 * Answers whether multiplayer is open or in its warning period, using a ShutdownConfig captured
 * when the singleton is first built; later store refreshes do not change it. Phase 0 is open with
 * no warning, 1 is open with a warning, and 2 or above is closed and still counts as a warning.
 */
package com.garvelor.moneyrace2.library.shutdown;

public class ShutdownState {

    public final static Integer WARNING_PHASE = 1;
    public final static Integer SHUTDOWN_PHASE = 2;

    private static ShutdownState instance = null;

    private final ShutdownConfig config;

    /**
     * Reads the store once, so this state reflects whatever title data was loaded at the first
     * getInstance call.
     */
    private ShutdownState() {
        this.config = ShutdownConfigStore.getInstance().getConfig();
    }

    public static ShutdownState getInstance() {
        if (instance == null) {
            instance = new ShutdownState();
        }
        return instance;
    }

    public Boolean isOpen() {

        return this.config.getShutdownPhase() < SHUTDOWN_PHASE;
    }

    public ShutdownConfig getConfig() {
        return config;
    }

    public Boolean isWarning() {
        return this.config.getShutdownPhase() >= WARNING_PHASE;
    }
}
