/*
 * Forwards activity resume and pause events to the Adjust SDK and ignores every other lifecycle
 * callback. It has no effect until registered with an Application.
 */
package com.appodeal.ads.services.adjust.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

internal class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    /**
     * When one activity replaces another, Android pauses the old one before resuming the new, so
     * Adjust sees a pause followed by a resume.
     */
    override fun onActivityResumed(activity: Activity) = Adjust.onResume()
    override fun onActivityPaused(activity: Activity) = Adjust.onPause()
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
