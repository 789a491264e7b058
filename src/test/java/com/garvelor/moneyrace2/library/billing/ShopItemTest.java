/*
 * Robolectric tests of the shop's product keys. ShopItem.getAvailableKeys must return the paid
 * keys in a fixed order, and ItemInfo.resolve maps a key to an item's id, name and price.
 */
package com.garvelor.moneyrace2.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store keys in display order without the free video item, and item lookups by product key. */
@RunWith(RobolectricTestRunner.class)
public class ShopItemTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsPaidKeysInOrder() {
        assertEquals(Arrays.asList("money_race_entrepreneur_pack", "spins_package", "spins_package_big",
                "spins_package_grand", "spins_bag_silver", "spins_bag_gold", "spins_bag_platinum",
                "spins_bag_limitless", "continues_package", "continues_package_big", "continues_package_grand"),
                ShopItem.getAvailableKeys(context));
    }

    @Test
    public void resolvesShopOfferAndUnknownKeys() {
        // A listed key resolves to its own id, its key as name and its price.
        ItemInfo gold = ItemInfo.resolve("spins_bag_gold", context);
        assertEquals(806, gold.getId());
        assertEquals("spins_bag_gold", gold.getName());
        assertEquals(4.99F, gold.price, 0);

        // A limited-offer key that is not in the list still resolves, with id 1001, price 0 and
        // the key kept as its name.
        ItemInfo offer = ItemInfo.resolve("special_time_limited_offer_182_sku", context);
        assertEquals(1001, offer.getId());
        assertEquals("special_time_limited_offer_182_sku", offer.getName());
        assertEquals(0F, offer.price, 0);

        // An unknown key gives back an item, not null, with id 0 and no name.
        ItemInfo unknown = ItemInfo.resolve("nothing", context);
        assertEquals(0, unknown.getId());
        assertNull(unknown.getName());
    }
}
