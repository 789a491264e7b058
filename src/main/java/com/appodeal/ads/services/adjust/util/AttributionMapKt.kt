/*
 * Converts an Adjust attribution into a map keyed by snake_case names, leaving out fields without
 * a value.
 */
package com.appodeal.ads.services.adjust.util

import com.adjust.sdk.AdjustAttribution
import com.appodeal.ads.ext.filterNotNullValues

/**
 * String fields become null when null or empty, and costAmount when NaN. filterNotNullValues then
 * drops those entries to fit the non-null value type, so an attribution with only network set
 * yields a one-entry map.
 */
internal fun AdjustAttribution.toMap(): Map<String, Any> {
    return mapOf(
        "tracker_token" to trackerToken.takeIf { !it.isNullOrEmpty() },
        "tracker_name" to trackerName.takeIf { !it.isNullOrEmpty() },
        "network" to network.takeIf { !it.isNullOrEmpty() },
        "campaign" to campaign.takeIf { !it.isNullOrEmpty() },
        "adgroup" to adgroup.takeIf { !it.isNullOrEmpty() },
        "creative" to creative.takeIf { !it.isNullOrEmpty() },
        "click_label" to clickLabel.takeIf { !it.isNullOrEmpty() },
        "adid" to adid.takeIf { !it.isNullOrEmpty() },
        "cost_type" to costType.takeIf { !it.isNullOrEmpty() },
        "cost_amount" to costAmount.takeIf { !it.isNaN() },
        "cost_currency" to costCurrency.takeIf { !it.isNullOrEmpty() },
        "fb_install_referrer" to fbInstallReferrer.takeIf { !it.isNullOrEmpty() }
    ).filterNotNullValues()
}
