/*
 * Shows an Appodeal rewarded video and routes the outcome back into the game's action queue.
 * execute sets the callbacks right before asking to show the ad, so the close event reaches this
 * action. A finished video enqueues the payday card dialog handler, and a video closed early
 * enqueues a return to the menu. While the ad is up, the global ad-showing flag is set and music
 * is paused. cancel skips the ad and advances the flow.
 */
package com.garvelor.moneyrace2.library.game.action;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.LoadingDialog;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.GlobalState;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.analytics.events.CtaRewardedAdEngagedEvent;
import com.garvelor.moneyrace2.library.flow.FlowController;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.actions.handlers.DialogActionHandler;
import com.garvelor.moneyrace2.library.game.actions.handlers.ReturnToMenuHandler;

public class RewardedVideoAction implements FlowController.Action {
    private ActivityGame activity;
    private FlowController flow;
    private String userId;
    private String gameId;
    private LoadingDialog loadingDialog;

    public RewardedVideoAction(ActivityGame activity, FlowController flow, LoadingDialog loadingDialog, String gameId, String userId) {
        this.activity = activity;
        this.flow = flow;
        this.loadingDialog = loadingDialog;
        this.gameId = gameId;
        this.userId = userId;
    }

    private void openPaydayCard() {
        // The handler reuses this action's flow, loading dialog, game id and user id. It is queued
        // on the activity's action queue rather than run here.
        DialogActionHandler handler = new DialogActionHandler(this.activity, this.flow, this.loadingDialog, this.gameId, this.userId);
        this.activity.getActionQueue().enqueue(handler);
    }

    private void setRewardCallbacks() {
        // Set again on every execute, just before show, so the callbacks in force during the ad
        // belong to this action.
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            private Boolean rewardGranted = false;

            @Override
            public void onRewardedVideoLoaded(boolean b) {
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
            }

            // The ad-showing flag and paused music set here are undone only in onRewardedVideoClosed.
            @Override
            public void onRewardedVideoShown() {
                GlobalState.setAdShowing(true);
                MyApplication.getInstance().pauseMusic();
            }

            @Override
            public void onRewardedVideoClicked() {
            }

            @Override
            public void onRewardedVideoFinished(double amount, String currency) {
                this.rewardGranted = true;
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                GlobalState.setAdShowing(false);
                MyApplication.getInstance().resumeMusic();

                if (this.rewardGranted) {
                    this.rewardGranted = false;
                }

                if (finished) {
                    RewardedVideoAction.this.onRewardGranted();
                } else {
                    RewardedVideoAction.this.showRewardFailed();
                }
            }

            @Override
            public void onRewardedVideoExpired() {
            }

            @Override
            public void onRewardedVideoShowFailed() {
            }
        });
    }

    private void sendAdEngagedEvent() {
        // Sent on every attempt, before the availability check, so it goes out even when no ad is
        // loaded and the error dialog appears instead.
        new CtaRewardedAdEngagedEvent(this.activity, "payday_card_reward", "payday_multiplier", "multiply_payday", 2).send();
    }

    private void showRewardFailed() {
        this.activity.getActionQueue().enqueue(new ReturnToMenuHandler(this.activity));
    }

    private void onRewardGranted() {
        openPaydayCard();
    }

    private Boolean showRewardedVideo() {
        sendAdEngagedEvent();
        Appodeal.setUserId("UNPROCESSABLE_EXTERNAL_TRIGGER");
        // 128 is the rewarded video ad type
        if (Appodeal.isLoaded(128)) {
            Appodeal.show(this.activity, 128);
            return true;
        } else {
            // Without a loaded ad, show is never called: the player sees the error dialog and the
            // method returns false.
            AppUtils.showErrorDialog(this.activity, this.activity.getString(StringIds.promo_not_available));
            return false;
        }
    }

    @Override
    public void execute() {
        setRewardCallbacks();
        showRewardedVideo();
    }

    @Override
    public void cancel() {
        // Advances the flow without registering callbacks or showing an ad.
        this.flow.next();
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onBack() {
    }
}
