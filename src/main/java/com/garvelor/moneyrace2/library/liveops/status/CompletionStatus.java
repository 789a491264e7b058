/*
 * Two-state status of a live-ops event; OfferManager drops any offer whose event is stored as
 * COMPLETED.
 */
package com.garvelor.moneyrace2.library.liveops.status;

public enum CompletionStatus {
    NOT_COMPLETED,
    COMPLETED
}
