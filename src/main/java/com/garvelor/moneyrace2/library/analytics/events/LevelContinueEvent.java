/*
 * Records that a level was continued, sending the level as text and the continue type under
 * mr2_level_continue.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LevelContinueEvent extends AnalyticsEvent {

    Integer level;
    String continueType;

    public LevelContinueEvent(Context context, Integer level, String continueType) {
        super(context);
        this.level = level;
        this.continueType = continueType;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // Concatenating with an empty string turns the level into text, so a null level becomes
        // the string "null" instead of throwing.
        parameters.putString("level_name", this.level + "");
        parameters.putString("continue_type", this.continueType);
        logEvent("mr2_level_continue", parameters);
    }
}
