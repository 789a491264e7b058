/*
 * Records the end of a level under level_end, sending the level as both text and a number, plus
 * type, success, pi_percent, turns and resign.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class LevelEndEvent extends AnalyticsEvent {

    Integer level;
    Integer type;
    Boolean success;
    Integer piPercent;
    Integer turns;
    Boolean resign;

    public LevelEndEvent(Context context, Integer level, Integer type, Boolean success, Integer piPercent, Integer turns, Boolean resign) {
        super(context);
        this.level = level;
        this.type = type;
        this.success = success;
        this.piPercent = piPercent;
        this.turns = turns;
        this.resign = resign;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // The level is sent twice, as the text level_name and the integer level. String
        // concatenation turns a null into "null".
        parameters.putString("level_name", this.level + "");
        // Each putInt and putBoolean below unboxes its field, so any null among level, success,
        // type, piPercent, turns or resign throws NullPointerException and nothing is logged.
        parameters.putInt("level", this.level);
        parameters.putBoolean("success", this.success);
        parameters.putInt("type", this.type);
        parameters.putInt("pi_percent", piPercent);
        parameters.putInt("turns", turns);
        parameters.putBoolean("resign", resign);
        logEvent("level_end", parameters);
    }

}
