/*
 * Bridges a rewarded video from the com.facebook.ads SDK into the UnifiedRewarded lifecycle. load
 * builds a RewardedVideoAd from metaKey and starts loading it with a RewardedVideoListener, which
 * turns each SDK event into the matching UnifiedRewardedCallback call. show plays the ad only
 * while it is loaded and not invalidated, and onDestroy releases it. The rewardedVideoAd field is
 * the state these methods share, so a show after onDestroy reports a show failure.
 */
package com.appodeal.ads.adapters.meta.rewarded_video;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appodeal.ads.adapters.meta.MetaNetwork;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdParams;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public final class MetaRewardedVideo extends UnifiedRewarded {
    
    /**
     * Null before the first load and after onDestroy; each load overwrites it with a new ad.
     */
    public RewardedVideoAd rewardedVideoAd;
    
    @Override
    public void load(@NonNull ContextProvider context, @NonNull UnifiedAdParams params, @NonNull Object requestParams, @NonNull UnifiedAdCallback callback) {
        // Both casts throw ClassCastException for other types; the callback must be a
        // UnifiedRewardedCallback because the listener reports rewarded-only events such as
        // onAdFinished.
        MetaNetwork.RequestParams metaParams = (MetaNetwork.RequestParams) requestParams;
        UnifiedRewardedCallback rewardedCallback = (UnifiedRewardedCallback) callback;
        rewardedVideoAd = new RewardedVideoAd(context.getApplicationContext(), metaParams.metaKey);
        rewardedVideoAd.loadAd(
                rewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(new RewardedVideoListener(rewardedCallback))
                        .build()
        );
    }
    
    @Override
    public void show(@NonNull Activity activity, @NonNull UnifiedFullscreenAdCallback callback) {
        UnifiedRewardedCallback rewardedCallback = (UnifiedRewardedCallback) callback;
        // All three checks must pass; a null field (never loaded or already destroyed), an
        // unfinished load or an invalidated ad all go to onAdShowFailed instead of show.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated()) {
            rewardedVideoAd.show();
        } else {
            rewardedCallback.onAdShowFailed();
        }
    }
    
    @Override
    public void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }
    
    public static final class RewardedVideoListener implements RewardedVideoAdListener {
        
        public final UnifiedRewardedCallback callback;
        
        
        public RewardedVideoListener(@NonNull UnifiedRewardedCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public void onError(Ad ad, AdError adError) {
            // Destroys the failed ad before reporting; a null error still produces onAdLoadFailed,
            // with mapError given null, but no printError line.
            if (ad != null) {
                ad.destroy();
            }
            if (adError != null) {
                callback.printError(adError.getErrorMessage(), adError.getErrorCode());
            }
            callback.onAdLoadFailed(MetaNetwork.mapError(adError));
        }
        
        @Override
        public void onAdLoaded(Ad ad) {
            callback.onAdLoaded();
        }
        
        @Override
        public void onAdClicked(Ad ad) {
            callback.onAdClicked();
        }
        
        /**
         * The SDK's impression log, not the show call itself, is what counts as the ad being
         * shown.
         */
        @Override
        public void onLoggingImpression(Ad ad) {
            callback.onAdShown();
        }
        
        @Override
        public void onRewardedVideoClosed() {
            callback.onAdClosed();
        }
        
        @Override
        public void onRewardedVideoCompleted() {
            callback.onAdFinished();
        }
    }
}
