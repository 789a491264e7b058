// Stand-in for the Appodeal ads SDK: no ad is loaded unless a test calls loadForTest; show() then runs the callbacks.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Appodeal {
    private static int loaded;
    private static RewardedVideoCallbacks rewardedCallbacks;
    private static InterstitialCallbacks interstitialCallbacks;

    /** Test hook: marks these ad types as loaded. */
    public static void loadForTest(int adTypes) {
        loaded |= adTypes;
    }

    public static void setTesting(boolean testing) {
    }

    public static void setBannerViewId(int id) {
    }

    /**
     * Ignores its arguments and loads nothing, so isLoaded stays false until loadForTest; the
     * Appodeal SDK begins loading ads of the given types here.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void setUserId(String userId) {
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedCallbacks = callbacks;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return (loaded & adTypes) != 0;
    }

    public static void hide(Activity activity, int adTypes) {
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!isLoaded(adTypes)) {
            return false;
        }
        loaded &= ~adTypes;
        final RewardedVideoCallbacks rewarded = adTypes == 128 ? rewardedCallbacks : null;
        final InterstitialCallbacks interstitial = (adTypes & 3) != 0 ? interstitialCallbacks : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewarded != null) {
                rewarded.onRewardedVideoShown();
                rewarded.onRewardedVideoFinished(1, "reward");
                rewarded.onRewardedVideoClosed(true);
            }
            if (interstitial != null) {
                interstitial.onInterstitialShown();
                interstitial.onInterstitialClosed();
            }
        });
        return true;
    }
}
