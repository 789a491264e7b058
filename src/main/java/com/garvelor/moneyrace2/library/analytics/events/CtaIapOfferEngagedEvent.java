/*
 * Records engagement with an in-app purchase offer, sending the content type and item id as string
 * parameters under mr2_cta_iap_offer_engaged.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class CtaIapOfferEngagedEvent extends AnalyticsEvent {

    String contentType;
    String itemId;

    public CtaIapOfferEngagedEvent(Context context, String contentType, String itemId) {
        super(context);
        this.contentType = contentType;
        this.itemId = itemId;
    }

    public void send() {
        Bundle parameters = new Bundle();
        // Both strings are copied straight into the Bundle; a null is kept as null rather than
        // rejected.
        parameters.putString("content_type", this.contentType);
        parameters.putString("item_id", this.itemId);
        logEvent("mr2_cta_iap_offer_engaged", parameters);
    }
}
