/*
 * Logs the tutorial_complete analytics event with an empty parameter bundle through the base
 * class's Firebase logger.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class TutorialCompleteEvent extends AnalyticsEvent {
    public TutorialCompleteEvent(Context context) {
        super(context);
    }

    public void send() {
        Bundle parameters = new Bundle();
        logEvent("tutorial_complete", parameters);
    }
}
