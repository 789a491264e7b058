package com.garvelor.moneyrace2.library;

/**
 * One row of the players list (PlayerListAdapter).
 */
public class PlayerItem {
    public String picUrl;
    public String name;
    public Boolean premium;
    public Boolean inRace;
    public int level;
    public String profession;
    /**
     * Whole percentage of passive income over total expenses, from AppUtils.percentage.
     */
    public int passiveIncome;
}
