/*
 * Abstract base that keeps the game activity passed in at construction, so subclasses can reach it
 * through getActivity while they handle an action.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.actions.ActionHandler;

public abstract class BaseActionHandler implements ActionHandler {

    private ActivityGame activity;

    public BaseActionHandler(ActivityGame activity) {
        this.activity = activity;
    }

    protected ActivityGame getActivity() {
        return this.activity;
    }

}
