/*
 * Records the start of a level under level_start, sending the level as text and as an integer,
 * together with the level type.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LevelStartEvent extends AnalyticsEvent {

    Integer level;
    Integer type;

    public LevelStartEvent(Context context, Integer level, Integer type) {
        super(context);
        this.level = level;
        this.type = type;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("level_name", this.level + "");
        // putInt unboxes, so a null level or type throws NullPointerException before logEvent is
        // reached.
        parameters.putInt("level", this.level);
        parameters.putInt("type", this.type);
        logEvent("level_start", parameters);
    }

}
