/*
 * Records navigation to a section under mr2_goto_section, sending a fixed screen category and the
 * caller's section name.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class ScreenViewEvent extends AnalyticsEvent {

    String sectionName;

    public ScreenViewEvent(Context context, String sectionName) {
        super(context);
        this.sectionName = sectionName;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // The category is always screen; only item_name varies between calls.
        parameters.putString("item_category", "screen");
        parameters.putString("item_name", this.sectionName);
        logEvent("mr2_goto_section", parameters);
    }
}
