/*
 * Holds one handler for each kind of game outcome and routes a level summary to it. Setters
 * register the fallback, level-start and result handlers, and each dispatch method calls its
 * handler with a params map. The fields start null, so a handler must be set before its dispatch
 * method is called, or that call throws NullPointerException. Only the result path fills the map,
 * building it with LevelEndHandler.buildResultParams.
 */
package com.garvelor.moneyrace2.library.game.actions;

import com.garvelor.moneyrace2.library.game.model.LevelSummary;
import com.garvelor.moneyrace2.library.game.actions.handlers.LevelEndHandler;
import com.garvelor.moneyrace2.library.game.actions.handlers.LevelStartHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates and delegates action handling.
 */
public class ActionDispatcher {

    private ActionHandler fallbackHandler;
    private LevelStartHandler levelStartHandler;
    private LevelEndHandler resultHandler;

    public void setFallbackHandler(ActionHandler handler) {
        this.fallbackHandler = handler;
    }

    /**
     * Fallback and level start each receive a fresh empty params map.
     */
    public void dispatchFallback(LevelSummary levelSummary) {
        fallbackHandler.handle(levelSummary, new HashMap<String, Object>());
    }

    public void setLevelStartHandler(LevelStartHandler handler) {
        this.levelStartHandler = handler;
    }

    public void dispatchLevelStart(LevelSummary levelSummary) {
        levelStartHandler.handle(levelSummary, new HashMap<String, Object>());
    }

    public void setResultHandler(LevelEndHandler handler) {
        this.resultHandler = handler;
    }

    public void dispatchResult(LevelSummary levelSummary, Boolean success, Boolean resign) {
        // The success and resign flags travel as map entries so the shared handle signature can
        // carry them. LevelEndHandler reads them back under the same success and resign keys.
        Map<String, Object> params = LevelEndHandler.buildResultParams(success, resign);
        resultHandler.handle(levelSummary, params);
    }
}
