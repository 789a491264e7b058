/*
 * Handles the return-to-menu action by hiding the activity's action panel; the level summary and
 * params are not used.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;

import java.util.Map;

public class ReturnToMenuHandler extends BaseActionHandler {

    public ReturnToMenuHandler(ActivityGame activity) {
        super(activity);
    }

    @Override
    public void handle(LevelSummary level, Map<String, Object> params) {
        getActivity().actionPanel.hide();
    }
}
