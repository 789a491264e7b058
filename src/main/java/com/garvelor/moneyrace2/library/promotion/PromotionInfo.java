package com.garvelor.moneyrace2.library.promotion;

/**
 * The type and id of a promotion claimed through MoneyRaceApi.promotion.
 */
public class PromotionInfo {
    private int typeId;
    private int id;

    /**
     * Both ids are set only here and have no setters, so they never change.
     */
    public PromotionInfo(int typeId, int id) {
        this.typeId = typeId;
        this.id = id;
    }

    public int getTypeId() {
        return this.typeId;
    }

    public int getId() {
        return this.id;
    }
}
