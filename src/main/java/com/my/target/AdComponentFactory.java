/*
 * Builds the video engine, player, web view, controllers and tracking helper for an ad, all
 * sharing the Context and config given at creation. The skippable flag is read at each
 * createPlayer and createStateController call. So setSkippable must run before those calls to take
 * effect, and components already built keep the value they received.
 */
package com.my.target;

import android.content.Context;

import androidx.annotation.NonNull;

import com.my.target.common.models.VideoData;

/**
 * Factory for ad components
 */
public class AdComponentFactory {

    public final AdConfig config;

    @NonNull
    public final Context context;

    /**
     * Defaults to true, so players and state controllers are skippable unless setSkippable(false)
     * is called before they are created.
     */
    public boolean skippable = true;

    public AdComponentFactory(AdConfig config, @NonNull Context context) {
        this.config = config;
        this.context = context;
    }

    public static AdComponentFactory create(AdConfig config, @NonNull Context context) {
        return new AdComponentFactory(config, context);
    }

    public VideoBannerEngine createEngine(@NonNull VideoBanner<VideoData> videoBanner) {
        return VideoBannerEngine.create(videoBanner, config, context);
    }

    public VideoPlayer createPlayer(@NonNull AdPlacement adPlacement, boolean isFullscreen) {
        return new VideoPlayer(context, adPlacement, isFullscreen, skippable);
    }

    @NonNull
    public AdController createStateController() {
        return new VideoStateController(context, skippable);
    }

    @NonNull
    public AdController createVideoController() {
        return new VideoController(context, this);
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public AdWebView createWebView(@NonNull AdPlacement adPlacement, boolean isFullscreen) {
        return new AdWebView(context, adPlacement, isFullscreen);
    }

    @NonNull
    public TrackingHelper createTrackingHelper() {
        return new TrackingHelper(context);
    }
}
