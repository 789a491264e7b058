/*
 * Logs the logout analytics event with an empty parameter bundle through the base class's Firebase
 * logger.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LogoutEvent extends AnalyticsEvent {
    public LogoutEvent(Context context) {
        super(context);
    }

    public void send() {
        Bundle parameters = new Bundle();
        logEvent("logout", parameters);
    }
}
