/*
 * Sends player attributes to Firebase Analytics as user properties for subclasses, which compute a
 * string and call logEvent. A static map keeps the last value sent for each key and is shared by
 * every logger instance in the process. A value equal to the one already recorded is skipped until
 * the process restarts.
 */
package com.garvelor.moneyrace2.library.analytics.properties;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

abstract class AnalyticsEventLogger {
    private Context context;
    private FirebaseAnalytics analytics;
    // Last value sent per user property, shared by all loggers in this process
    private static Map<String, String> loggedValues = new HashMap<>();

    public AnalyticsEventLogger(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
    }

    protected void logEvent(String key, String value) {
        if(isAlreadyLogged(key, value))
            return;

        analytics.setUserProperty(key, value);
        loggedValues.put(key, value);
    }

    /**
     * A null value never matches a stored entry, so it is sent again each time.
     */
    private Boolean isAlreadyLogged(String key, String value) {
        Boolean alreadyLogged = false;
        String loggedValue = loggedValues.get(key);
        if(loggedValue != null && loggedValue.equals(value)) {
            alreadyLogged = true;
        }
        return alreadyLogged;
    }
}
