package com.garvelor.moneyrace2.library;

/**
 * One line of an asset sale (bankruptcy): which item, how many, at what unit price.
 */
public class AssetSale {
    /**
     * In showOffers, id is the inventory index and quantity is at least 1.
     */
    public int id;
    public long quantity, unitPrice;
}
