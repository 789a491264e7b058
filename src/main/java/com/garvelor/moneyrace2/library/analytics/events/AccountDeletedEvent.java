/*
 * Logs the mr2_account_deleted analytics event with an empty parameter bundle, using the Firebase
 * logger held by the shared base class.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class AccountDeletedEvent extends AnalyticsEvent {
    public AccountDeletedEvent(Context context) {
        super(context);
    }

    public void send() {
        Bundle parameters = new Bundle();
        logEvent("mr2_account_deleted", parameters);
    }
}
