/*
 * Base for every analytics event in this package. The constructor fetches the FirebaseAnalytics
 * instance for the given context. Subclasses build a Bundle and pass it, with an event name, to
 * logEvent.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

abstract class AnalyticsEvent {
    private Context context;
    private FirebaseAnalytics firebase;

    public AnalyticsEvent(Context context) {
        this.context = context;
        this.firebase = FirebaseAnalytics.getInstance(context);
    }

    protected void logEvent(String name, Bundle params) {
        this.firebase.logEvent(name, params);
    }
}
