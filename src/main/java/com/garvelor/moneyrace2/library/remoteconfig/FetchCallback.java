/*
 * Callback that fetchConfig invokes only after a successful fetch and activation.
 */
package com.garvelor.moneyrace2.library.remoteconfig;

public interface FetchCallback {
    void onSuccess();
}
