/*
 * Reports a level's end to analytics at most once per level id, using a per-level finished flag in
 * the application's session preferences. handle reads success and resign from the map built by
 * buildResultParams and computes a percentage from the local player's passive income and total
 * expenses. It then sends a LevelEndEvent and sets the flag. Any exception is printed and
 * swallowed, so a failure leaves the flag unset and a later call can try again.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;
import com.garvelor.moneyrace2.library.analytics.events.LevelEndEvent;

import java.util.HashMap;
import java.util.Map;

public class LevelEndHandler extends BaseActionHandler {

    public LevelEndHandler(ActivityGame activity) {
        super(activity);
    }

    public static Map<String, Object> buildResultParams(Boolean success, Boolean resign) {
        Map<String, Object> params = new HashMap<>();

        params.put("success", success);
        params.put("resign", resign);

        return params;
    }

    private void reportLevelEnd(LevelSummary level, Map<String, Object> params) {
        try {
            PreferencesStore tracker = getTracker(level.getLevelId());
            // Returning early when the flag is already set stops repeated end dispatches for the
            // same level from logging duplicate events.
            if (tracker.isLevelFinished()) return;
            // The event reports the average level as its level, not the level id string used to
            // scope the flag.
            Integer levelId = level.getAverageLevel();
            Integer type = level.getType();
            // The casts rely on buildResultParams having stored Boolean values; a map from any
            // other source with a different type throws ClassCastException, which is caught below.
            Boolean success = (Boolean) params.get("success");
            Integer piPercent = calculateNetIncome();
            Integer turns = level.getTurns();
            Boolean resign = (Boolean) params.get("resign");

            LevelEndEvent levelEndEvent = new LevelEndEvent(getActivity(), levelId, type, success, piPercent, turns, resign);
            levelEndEvent.send();
            // The flag is written only after send returns, so an exception in building or sending
            // the event leaves the level eligible for another report.
            tracker.markLevelFinishedFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(LevelSummary level, Map<String, Object> params) {
        reportLevelEnd(level, params);
    }

    /**
     * Scopes the shared session store to this level's id before its finished flag is read or
     * written.
     */
    private PreferencesStore getTracker(String levelId) {
        MyApplication app = MyApplication.getInstance();
        PreferencesStore tracker = app.getSession();
        tracker.useScope(levelId, this.getActivity());
        return tracker;
    }

    /**
     * A missing passive_income or total_expenses key unboxes null and throws NullPointerException.
     * reportLevelEnd catches it, so no end event is sent.
     */
    private Integer calculateNetIncome() {
        Map<String, Long> incomeSummary = getActivity().getLocalPlayer().getIncomeSummary();
        long passiveIncome = incomeSummary.get("passive_income");
        long currentExpenses = incomeSummary.get("total_expenses");
        return AppUtils.percentage(passiveIncome, currentExpenses);
    }

}
