/*
 * Handles a win action by calling endGame on the activity with both arguments true, ignoring the
 * level summary and params.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;

import java.util.Map;

public class WinGameHandler extends BaseActionHandler {

    public WinGameHandler(ActivityGame activity) {
        super(activity);
    }

    @Override
    public void handle(LevelSummary level, Map<String, Object> params) {
        getActivity().endGame(true, true);
    }
}
