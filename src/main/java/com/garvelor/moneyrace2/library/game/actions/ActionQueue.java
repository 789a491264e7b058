package com.garvelor.moneyrace2.library.game.actions;

/**
 * The game screen's actions to run in turn (ActivityGame.getActionQueue).
 */
public interface ActionQueue {
    /**
     * Only adds the handler; the queue runs handlers in their turn.
     */
    void enqueue(ActionHandler handler);
}
