/*
 * Chooses the post-game option once, in the constructor, from the player's premium status and
 * continue counts. execute either sends that choice as a turn action or starts a purchase. cancel
 * asks the activity to confirm the exit.
 */
package com.garvelor.moneyrace2.library.game.action;

import com.garvelor.moneyrace2.library.GameState;
import com.garvelor.moneyrace2.library.billing.ItemInfo;
import com.garvelor.moneyrace2.library.billing.ShopItem;
import com.garvelor.moneyrace2.library.flow.FlowController;
import com.garvelor.moneyrace2.library.game.ActivityGame;

public class PostGameAction implements FlowController.Action {
    private ActivityGame activity;
    private int action;

    public PostGameAction(ActivityGame activity) {
        this.activity = activity;

        GameState gameState = this.activity.getLocalPlayer();
        this.action = -1;

        // A finished game of type 1 keeps action at -1, and execute then sends -1 as the turn
        // action.
        if (this.activity.gameType == 1 && this.activity.isFinished) {
            return;
        }

        // Order matters: a premium player with zero continues gets 0 even with free continues
        // left. Otherwise more than zero free continues gives 1, and none gives 2.
        if (gameState.user.isPremium() && gameState.getContinues() <= 0) {
            this.action = 0;
        } else if (gameState.user.getFreeContinues() > 0) {
            this.action = 1;
        } else {
            this.action = 2;
        }
    }

    @Override
    public void execute() {
        // No continue left: offer shop item 812 instead
        if (this.action == 2) {
            this.activity.startPurchase(ItemInfo.resolve(ShopItem.keyFromId(812), this.activity));
        } else {
            this.activity.sendTurnAction(this.action);
        }
    }

    @Override
    public void cancel() {
        this.activity.confirmExit();
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onBack() {
    }

    public int getAction() {
        return this.action;
    }
}
