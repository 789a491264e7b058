/*
 * Catalog of shop items addressed either by numeric id (800 through 812, plus 900) or by string
 * key. fromId builds each item with a localized title and description from the Context, a fixed
 * price and an icon. idFromKey and keyFromId translate between the two key forms, and fromKey
 * chains idFromKey into fromId. getAllItems returns a fixed ordered list, and getAvailableKeys
 * narrows it to the keys of non-free items. Every call builds new objects; nothing is cached or
 * shared.
 */
package com.garvelor.moneyrace2.library.billing;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.StringIds;

import java.util.ArrayList;

public class ShopItem {
    /**
     * Private; the string key is not stored but derived from this on demand by keyFromId.
     */
    private int itemId;
    public String title;
    public String description;
    /**
     * Catalog price as a float, such as 0.99F; ItemInfo.resolve copies it, and BillingManager
     * falls back to it when no store details are cached.
     */
    public float price;
    public Drawable icon;
    /**
     * Boxed flag; in fromId only 801 and 807 are built with true.
     */
    public Boolean featured;

    public ShopItem(int itemId, String title, String description, float price, Drawable icon, Boolean featured) {
        this.itemId = itemId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.icon = icon;
        this.featured = featured;
    }

    public int getId() {
        return this.itemId;
    }

    public String getKey() {
        return ShopItem.keyFromId(this.itemId);
    }

    /**
     * An item is free only when the key check fails and the price is at most 0. Every getAllItems
     * entry except 900 has a positive price, so 900, which gets no key from keyFromId and has
     * price 0, is the only one that can be free.
     */
    public Boolean isFreeItem() {
        return (AppUtils.isNotEmptyText(this.getKey()) == false && price <= 0.0F);
    }

    /**
     * Fixed order: 801 first, then 900, then 802 through 811 ascending; 800 and 812 are left out,
     * though fromId can build them.
     */
    public static ArrayList<ShopItem> getAllItems(Context context) {
        ArrayList<ShopItem> items = new ArrayList<>();

        items.add(ShopItem.fromId(801, context));

        items.add(ShopItem.fromId(900, context));

        items.add(ShopItem.fromId(802, context));
        items.add(ShopItem.fromId(803, context));
        items.add(ShopItem.fromId(804, context));

        items.add(ShopItem.fromId(805, context));

        items.add(ShopItem.fromId(806, context));

        items.add(ShopItem.fromId(807, context));

        items.add(ShopItem.fromId(808, context));

        items.add(ShopItem.fromId(809, context));
        items.add(ShopItem.fromId(810, context));
        items.add(ShopItem.fromId(811, context));

        return items;
    }

    public static ArrayList<String> getAvailableKeys(Context context) {

        ArrayList<String> keys = new ArrayList<>();

        // Consumes the list from the front, removing each item after it is checked, so keys keep
        // the getAllItems order and free items are skipped; of the 12 items only 900 can be free.
        for (ArrayList<ShopItem> items = ShopItem.getAllItems(context); items.size() > 0; ) {
            ShopItem item = items.get(0);
            if (!item.isFreeItem()) {
                keys.add(item.getKey());
            }
            items.remove(0);
        }

        return keys;
    }

    /**
     * Returns true for every item, whatever the context.
     */
    public Boolean isEnabled(Context context) {
        return true;
    }

    /**
     * An unknown key maps to id 0, which fromId does not handle, so the result is null; key must
     * be non-null because idFromKey calls equals on it.
     */
    public static ShopItem fromKey(String key, Context context) {
        int itemIndex = ShopItem.idFromKey(key);
        return ShopItem.fromId(itemIndex, context);
    }

    /**
     * Builds a fresh item on each call; any id other than 800 through 812 and 900 returns null, so
     * callers such as ItemInfo.resolve check for null.
     */
    public static ShopItem fromId(int itemIndex, Context context) {

        switch (itemIndex) {
            case 800:
                // Built with a null icon, unlike the drawable-backed items below.
                return new ShopItem(800,
                        context.getString(StringIds.money_race_premium),
                        context.getString(StringIds.money_race_premium_promo),
                        9.99F, null, false);
            // Price 0 with a promo icon; keyFromId has no key for 900, so idFromKey never yields
            // it and fromKey cannot reach it.
            case 900:
                return new ShopItem(900,
                        context.getString(StringIds.promo_video_reward_title),
                        context.getString(StringIds.promo_video_reward_descrip),
                        0.0F,
                        context.getResources().getDrawable(R.drawable.icon_iap_promo_spins_package_1), false);
            case 801:
                return new ShopItem(801,
                        context.getString(StringIds.iap_entrepreneur_pack_title),
                        context.getString(StringIds.iap_entrepreneur_pack_descrip),
                        4.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_entrepreneur_package), true);
            case 811:
                return new ShopItem(811,
                        context.getString(StringIds.iap_grand_continues_package_title),
                        context.getString(StringIds.iap_grand_continues_package_descrip),
                        2.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_continues_package_3), false);
            case 810:
                return new ShopItem(810,
                        context.getString(StringIds.iap_big_continues_package_title),
                        context.getString(StringIds.iap_big_continues_package_descrip),
                        1.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_continues_package_2), false);
            case 809:
                return new ShopItem(809,
                        context.getString(StringIds.iap_medium_continues_package_title),
                        context.getString(StringIds.iap_medium_continues_package_descrip),
                        0.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_continues_package_1), false);
            case 802:
                return new ShopItem(802,
                        context.getString(StringIds.iap_medium_spins_package_title),
                        context.getString(StringIds.iap_medium_spins_package_descrip),
                        0.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_package_1), false);
            case 803:
                return new ShopItem(803,
                        context.getString(StringIds.iap_big_spins_package_title),
                        context.getString(StringIds.iap_big_spins_package_descrip),
                        1.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_package_2), false);
            case 804:
                return new ShopItem(804,
                        context.getString(StringIds.iap_grand_spins_package_title),
                        context.getString(StringIds.iap_grand_spins_package_descrip),
                        2.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_package_3), false);
            case 808:
                return new ShopItem(808,
                        context.getString(StringIds.iap_limitless_spins_bag_title),
                        context.getString(StringIds.iap_limitless_spins_descrip),
                        24.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_bag_limitless), false);
            case 805:
                return new ShopItem(805,
                        context.getString(StringIds.iap_silver_spins_bag_title),
                        context.getString(StringIds.iap_silver_spins_descrip),
                        2.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_bag_silver), false);
            case 806:
                return new ShopItem(806,
                        context.getString(StringIds.iap_gold_spins_bag_title),
                        context.getString(StringIds.iap_gold_spins_descrip),
                        4.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_bag_gold), false);
            case 807:
                return new ShopItem(807,
                        context.getString(StringIds.iap_platinum_spins_bag_title),
                        context.getString(StringIds.iap_platinum_spins_descrip),
                        9.99F,
                        context.getResources().getDrawable(R.drawable.icon_iap_spins_bag_platinum), true);
            case 812:
                // The only entry with literal empty title and description and no icon, so it needs
                // no Context lookups.
                return new ShopItem(812, "", "", 0.99F, null, false);
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against the 13 keys for ids 800 through 812; any other key,
     * including "", returns 0. For example, "spins_bag_gold" gives 806.
     */
    public static int idFromKey(String key) {

        if (key.equals("money_race_premium")) {
            return 800;
        }
        if (key.equals("money_race_entrepreneur_pack")) {
            return 801;
        }
        if (key.equals("spins_package")) {
            return 802;
        }
        if (key.equals("spins_package_big")) {
            return 803;
        }
        if (key.equals("spins_package_grand")) {
            return 804;
        }
        if (key.equals("spins_bag_silver")) {
            return 805;
        }
        if (key.equals("spins_bag_gold")) {
            return 806;
        }
        if (key.equals("spins_bag_platinum")) {
            return 807;
        }
        if (key.equals("spins_bag_limitless")) {
            return 808;
        }
        if (key.equals("continues_package")) {
            return 809;
        }
        if (key.equals("continues_package_big")) {
            return 810;
        }
        if (key.equals("continues_package_grand")) {
            return 811;
        }
        if (key.equals("continue_in_game")) {
            return 812;
        }

        return 0;
    }

    /**
     * Inverse of idFromKey over 800 through 812; every other id, such as 900 or 0, returns "",
     * which getKey and isFreeItem then see.
     */
    public static String keyFromId(int id) {

        switch (id) {
            case 800:
                return "money_race_premium";
            case 801:
                return "money_race_entrepreneur_pack";
            case 802:
                return "spins_package";
            case 803:
                return "spins_package_big";
            case 804:
                return "spins_package_grand";
            case 805:
                return "spins_bag_silver";
            case 806:
                return "spins_bag_gold";
            case 807:
                return "spins_bag_platinum";
            case 808:
                return "spins_bag_limitless";
            case 809:
                return "continues_package";
            case 810:
                return "continues_package_big";
            case 811:
                return "continues_package_grand";
            case 812:
                return "continue_in_game";
        }
        return "";
    }

}
