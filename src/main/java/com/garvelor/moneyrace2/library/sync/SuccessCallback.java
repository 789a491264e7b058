/*
 * Callback that SyncThrottle.refresh invokes once the core config is still fresh or has been
 * reloaded.
 */
package com.garvelor.moneyrace2.library.sync;

public interface SuccessCallback {
    void onSuccess();
}
