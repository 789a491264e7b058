/*
 * Value object for a level, mapped from JSON by Gson field annotations. The level start and end
 * handlers read its id, average level, type and turns.
 */
package com.garvelor.moneyrace2.library.game.model;

import com.google.gson.annotations.SerializedName;

public class LevelSummary {
    /**
     * The level id is the key the start and end handlers use to scope their once-per-level flags.
     */
    @SerializedName("_id")
    private String levelId;
    @SerializedName("average_level")
    private Integer averageLevel;
    @SerializedName("type")
    private Integer type;
    /**
     * playerCount has no getter, so it is set only through the constructor or Gson.
     */
    @SerializedName("how_many_players")
    private Integer playerCount;
    @SerializedName("turns")
    private Integer turns;

    public LevelSummary(String levelId, Integer averageLevel, Integer type, Integer playerCount, Integer turns) {
        this.levelId = levelId;
        this.averageLevel = averageLevel;
        this.type = type;
        this.playerCount = playerCount;
        this.turns = turns;
    }

    public Integer getAverageLevel() {
        return averageLevel;
    }

    public String getLevelId() {
        return levelId;
    }

    public Integer getTurns() {
        return turns;
    }

    public Integer getType() {
        return type;
    }
}
