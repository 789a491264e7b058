/*
 * Common callback that every game action handler implements, receiving the level summary and an
 * untyped parameter map whose contents depend on the dispatch path.
 */
package com.garvelor.moneyrace2.library.game.actions;

import com.garvelor.moneyrace2.library.game.model.LevelSummary;

import java.util.Map;

public interface ActionHandler {
    void handle(LevelSummary level, Map<String, Object> params);
}
