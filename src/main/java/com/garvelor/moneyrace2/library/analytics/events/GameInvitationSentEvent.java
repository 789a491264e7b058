/*
 * Logs the mr2_game_invitation_sent analytics event with an empty parameter bundle through the
 * base class's Firebase logger.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class GameInvitationSentEvent extends AnalyticsEvent {
    public GameInvitationSentEvent(Context context) {
        super(context);
    }

    public void send() {
        Bundle parameters = new Bundle();
        logEvent("mr2_game_invitation_sent", parameters);
    }
}
