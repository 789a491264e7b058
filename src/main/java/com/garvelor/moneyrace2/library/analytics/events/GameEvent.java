/*
 * Logs a general game action under mr2_event with the action name and, when supplied, a numeric
 * value.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class GameEvent extends AnalyticsEvent {

    String action;
    Long value = null;

    public GameEvent(Context context, String action, Long value) {
        super(context);
        this.action = action;
        this.value = value;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("action", this.action);
        // The value is optional: when it is null, the value key is left out entirely rather than
        // sent as zero.
        if (this.value != null) {
            parameters.putLong("value", this.value);
        }
        logEvent("mr2_event", parameters);
    }
}
