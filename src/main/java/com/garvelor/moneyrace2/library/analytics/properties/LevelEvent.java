/*
 * Reports a level as the user_level user property, sent as its decimal string, so 12 becomes "12".
 */
package com.garvelor.moneyrace2.library.analytics.properties;

import android.content.Context;

public class LevelEvent extends AnalyticsEventLogger {
    Integer level;

    public LevelEvent(Context context, Integer level) {
        super(context);
        this.level = level;
    }

    public void logLevel() {
        logEvent("user_level", level.toString());
    }
}
