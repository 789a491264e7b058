/*
 * Records an unlocked achievement under unlock_achievement, sending the caller's achievement id as
 * the only parameter.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class UnlockAchievementEvent extends AnalyticsEvent {

    String achievementId;

    public UnlockAchievementEvent(Context context, String achievementId) {
        super(context);
        this.achievementId = achievementId;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("achievement_id", this.achievementId);
        logEvent("unlock_achievement", parameters);
    }
}
