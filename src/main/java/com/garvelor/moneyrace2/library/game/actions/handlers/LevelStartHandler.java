/*
 * Reports a level's start to analytics once per level id. It scopes the application's session
 * store to the level and returns if the started flag is already set. Otherwise it sends a
 * LevelStartEvent built from the average level and type, then sets the flag. The params map is
 * ignored.
 */
package com.garvelor.moneyrace2.library.game.actions.handlers;

import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.model.LevelSummary;
import com.garvelor.moneyrace2.library.analytics.events.LevelStartEvent;

import java.util.Map;

public class LevelStartHandler extends BaseActionHandler {

    public LevelStartHandler(ActivityGame activity) {
        super(activity);
    }

    @Override
    public void handle(LevelSummary level, Map<String, Object> params) {
        reportLevelStart(level);
    }

    private void reportLevelStart(LevelSummary level) {
        try {
            PreferencesStore tracker = getTracker(level.getLevelId());

            // If getTracker returned null, this call throws; the catch below prints the exception,
            // so no start event is sent.
            if (tracker.isLevelStarted()) return;

            Integer levelId = level.getAverageLevel();
            Integer type = level.getType();

            LevelStartEvent levelStartEvent = new LevelStartEvent(getActivity(), levelId, type);
            levelStartEvent.send();
            // The flag is set only after send, so a failure while building or sending leaves it
            // unset for a later attempt.
            tracker.markLevelStartedFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures while fetching or scoping the session are printed here and turned into a null
     * return rather than thrown to the caller.
     */
    private PreferencesStore getTracker(String levelId) {
        try {
            MyApplication app = MyApplication.getInstance();
            PreferencesStore tracker = app.getSession();
            tracker.useScope(levelId, this.getActivity());
            return tracker;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
