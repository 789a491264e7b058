/*
 * Records a guest account being synced, sending the caller's method string as the only parameter
 * under mr2_guest_account_sync.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class GuestAccountSyncEvent extends AnalyticsEvent {

    String method;

    public GuestAccountSyncEvent(Context context, String method) {
        super(context);
        this.method = method;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("method", this.method);
        logEvent("mr2_guest_account_sync", parameters);
    }
}
