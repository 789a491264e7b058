/*
 * Records a level-up under level_up with the new level and a fixed character value.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LevelUpEvent extends AnalyticsEvent {

    Integer level;

    public LevelUpEvent(Context context, Integer level) {
        super(context);
        this.level = level;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // The character parameter is constant, so every level-up is attributed to the local
        // player.
        parameters.putString("character", "player:self");
        parameters.putInt("level", this.level);
        logEvent("level_up", parameters);
    }
}
