package com.garvelor.moneyrace2.library.flow;

import com.garvelor.moneyrace2.library.server.ResponseProcessor;

/**
 * The game's card flow (the dialog panel): a card's Action answers its buttons, next() moves on.
 */
public interface FlowController extends ResponseProcessor {
    /**
     * Each card supplies one Action for its buttons and closing; next() then moves the flow to the
     * following card.
     */
    interface Action {
        void execute();

        void cancel();

        void onDismiss();

        void onBack();
    }

    /**
     * Moves the card flow on after the current card's Action has run.
     */
    void next();
}
