/*
 * Holds an item's id, name and price; resolve builds one from a store key, preferring the shop
 * catalog and otherwise taking the id from IapOffer.skuToId.
 */
package com.garvelor.moneyrace2.library.billing;

import android.content.Context;

import com.garvelor.moneyrace2.library.offers.IapOffer;

public class ItemInfo {
    private int id;
    private String name;
    public float price;

    public ItemInfo(int id, String name, float price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public static ItemInfo resolve(String itemKey, Context context) {
        ShopItem item = ShopItem.fromKey(itemKey, context);
        int id = IapOffer.skuToId(itemKey);
        // unknown shop items keep the given key when the catalog knows them
        String name = itemKey;
        float price = 0.0F;
        if (item != null) {
            id = item.getId();
            name = item.getKey();
            price = item.price;
        } else if (id == 0) {
            id = 0;
            name = null;
        }

        return new ItemInfo(id, name, price);
    }
}
