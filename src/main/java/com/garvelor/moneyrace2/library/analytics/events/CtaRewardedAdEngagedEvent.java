/*
 * Records engagement with a rewarded-ad prompt, sending content type, item id, reward type and
 * reward quantity under mr2_cta_rewarded_ad_engaged.
 */
package com.garvelor.moneyrace2.library.analytics.events;

import android.content.Context;
import android.os.Bundle;

public class CtaRewardedAdEngagedEvent extends AnalyticsEvent {

    String contentType;
    String itemId;
    String rewardType;
    Integer rewardQuantity;

    public CtaRewardedAdEngagedEvent(Context context, String contentType, String itemId, String rewardType, Integer rewardQuantity) {
        super(context);
        this.contentType = contentType;
        this.itemId = itemId;
        this.rewardType = rewardType;
        this.rewardQuantity = rewardQuantity;
    }

    public void send() {
        Bundle parameters = new Bundle();
        parameters.putString("content_type", this.contentType);
        parameters.putString("item_id", this.itemId);
        parameters.putString("reward_type", this.rewardType);
        // putInt takes a primitive, so a null reward quantity unboxes and throws
        // NullPointerException before the event is logged. The string parameters above accept null
        // without failing.
        parameters.putInt("reward_quantity", this.rewardQuantity);
        logEvent("mr2_cta_rewarded_ad_engaged", parameters);
    }
}
