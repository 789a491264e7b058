/*
 * Records that a generic call-to-action was engaged, sending the caller's content type and item id
 * as string parameters under mr2_cta_generic_engaged.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class CtaGenericEngagedEvent extends AnalyticsEvent {

    String contentType;
    String itemId;

    public CtaGenericEngagedEvent(Context context, String contentType, String itemId) {
        super(context);
        this.contentType = contentType;
        this.itemId = itemId;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // Both strings are passed through as given; a null value is stored in the Bundle as null
        // rather than rejected.
        parameters.putString("content_type", this.contentType);
        parameters.putString("item_id", this.itemId);
        logEvent("mr2_cta_generic_engaged", parameters);
    }
}
