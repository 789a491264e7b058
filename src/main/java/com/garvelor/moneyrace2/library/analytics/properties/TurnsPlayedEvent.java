/*
 * Buckets a total turn count into a labelled range and reports it as the total_turns_played user
 * property, so the property only changes when the count crosses into a new range.
 */
package com.garvelor.moneyrace2.library.analytics.properties;

import android.content.Context;

public class TurnsPlayedEvent extends AnalyticsEventLogger {
    Long turnsPlayed;

    public TurnsPlayedEvent(Context context, Long turnsPlayed) {
        super(context);
        this.turnsPlayed = turnsPlayed;
    }

    public void logTurnsPlayed() {
        String turnsRange = turnsRange();
        logEvent("total_turns_played", turnsRange);
    }

    /**
     * Checks the inclusive ranges in ascending order and returns the first match; for example 120
     * fails every range up to 100 and matches "101 - 150". A count that matches no range, such as
     * 5001 or a negative value, keeps the default "5000+".
     */
    private String turnsRange() {
        String turnsPlayedRange = "5000+";

        if(isBetween(0L, 5L)) {
            turnsPlayedRange = "0 - 5";
        } else if(isBetween(6L, 15L)) {
            turnsPlayedRange = "6 - 15";
        } else if(isBetween(16L, 30L)) {
            turnsPlayedRange = "16 - 30";
        } else if(isBetween(31L, 50L)) {
            turnsPlayedRange = "31 - 50";
        } else if(isBetween(51L, 75L)) {
            turnsPlayedRange = "51 - 75";
        } else if(isBetween(76L, 100L)) {
            turnsPlayedRange = "76 - 100";
        } else if(isBetween(101L, 150L)) {
            turnsPlayedRange = "101 - 150";
        } else if(isBetween(151L, 250L)) {
            turnsPlayedRange = "151 - 250";
        } else if(isBetween(251L, 400L)) {
            turnsPlayedRange = "251 - 400";
        } else if(isBetween(401L, 600L)) {
            turnsPlayedRange = "401 - 600";
        } else if(isBetween(601L, 1000L)) {
            turnsPlayedRange = "601 - 1000";
        } else if(isBetween(1001L, 2000L)) {
            turnsPlayedRange = "1001 - 2000";
        } else if(isBetween(2001L, 5000L)) {
            turnsPlayedRange = "2001 - 5000";
        }

        return turnsPlayedRange;
    }

    /**
     * Unboxes turnsPlayed, so it must be non-null.
     */
    private Boolean isBetween(Long start, Long end) {
        return (turnsPlayed >= start && turnsPlayed <= end);
    }
}
