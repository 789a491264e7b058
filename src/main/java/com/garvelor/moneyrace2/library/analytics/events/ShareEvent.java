/*
 * Records that content was shared, sending the content type and item id as string parameters under
 * the share event.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class ShareEvent extends AnalyticsEvent {

    String contentType;
    String itemId;

    public ShareEvent(Context context, String contentType, String itemId) {
        super(context);
        this.contentType = contentType;
        this.itemId = itemId;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("content_type", this.contentType);
        parameters.putString("item_id", this.itemId);
        logEvent("share", parameters);
    }
}
