/*
 * Records that a generic call-to-action was shown, sending the content type and item id as string
 * parameters under mr2_cta_generic_shown.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class CtaGenericShownEvent extends AnalyticsEvent {

    String contentType;
    String itemId;

    public CtaGenericShownEvent(Context context, String contentType, String itemId) {
        super(context);
        this.contentType = contentType;
        this.itemId = itemId;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // Both strings are passed through unchanged; a null value goes into the Bundle as null
        // rather than failing.
        parameters.putString("content_type", this.contentType);
        parameters.putString("item_id", this.itemId);
        logEvent("mr2_cta_generic_shown", parameters);
    }
}
