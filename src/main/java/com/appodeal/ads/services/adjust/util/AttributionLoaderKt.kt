package com.appodeal.ads.services.adjust.util

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.Util

// Falls back to the attribution persisted by the Adjust SDK when none is available in memory.
internal fun loadAttribution(context: Context): Result<AdjustAttribution> {
    // Any exception, including one from reading the stored object, comes back as a failure instead
    // of being thrown.
    return runCatching {
        // In-memory attribution wins.
        Adjust.getAttribution()
            ?: Util.readObject(context, "AdjustAttribution", "Attribution", AdjustAttribution::class.java)
            ?: throw IllegalArgumentException("Required value was null.")
    }
}
