/*
 * Reacts to the sliding payday layer: opening it pauses the news ticker, and closing it reconciles
 * the local player's money with the figure carried in the event payload. After that, onClosed
 * shows the payday tooltip and notifies the activity that the panel closed. The activity and
 * payload are stored at construction for use in these callbacks.
 */
package com.garvelor.moneyrace2.library.game.listeners;

import com.garvelor.moneyrace2.library.GameState;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.server.EventPayload;
import com.slidinglayer.SlidingLayer;

import java.util.HashMap;

public class PaydayLayerListener implements SlidingLayer.OnInteractListener {
    private EventPayload data;
    private ActivityGame activity;

    public PaydayLayerListener(final ActivityGame activity, final EventPayload data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onOpened() {
        this.activity.pauseNewsTicker();
    }

    @Override
    public void onClosed() {
        // Money handling is skipped when there is no local player, but the tooltip and the
        // panel-closed call below still run.
        GameState clientPlayer = this.activity.getLocalPlayer();
        if (clientPlayer != null) {
            Long currentMoney = clientPlayer.availableMoney;
            HashMap<String, Object> dataMap = data.getData();
            // The payload figure replaces the local amount only when the map exists and contains
            // the key; otherwise the comparison below sees equal values and nothing changes.
            if (dataMap != null && dataMap.containsKey("ACTUAL_CLIENT_PLAYER_AVAILABLE_MONEY")) {
                // The cast assumes the stored object is a Long; any other type throws
                // ClassCastException out of onClosed.
                currentMoney = (Long) dataMap.get("ACTUAL_CLIENT_PLAYER_AVAILABLE_MONEY");
            }

            // Apply the balance change when the reported money differs from the local value
            if (currentMoney.longValue() != clientPlayer.availableMoney) {
                // The amount added is the player's getBalance result, not the payload figure. For
                // example, local money 100 and a balance of 50 give 150, whatever the payload
                // reported.
                long diff = clientPlayer.getBalance();
                clientPlayer.availableMoney += diff;

                this.activity.refreshHud(true, "a");
            }
        }
        // The tooltip and onPanelClosed run on every close, whether or not the money changed.
        this.activity.showTutorialTip("tutorial_game_tooltip_payday_indicator");
        this.activity.onPanelClosed();
    }
}
