/*
 * Parses a player JSON built by player() with single-quoted keys into a GameState at the fixed
 * clock NOW, and checks the user fields, spin regeneration, the filtered achievements, income
 * totals and pending events. It also checks how AppUtils.evaluateFormula resolves card formulas
 * against that state, and how GameItem rounds its for-sale figures.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A player's gamestate as the game reads it: the user, its spins caught up to game time, the inventory and the card formulas. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    /**
     * A fixed clock keeps the spin regeneration arithmetic exact.
     */
    static final long NOW = 10_000_000L;

    static String player(int available) {
        // The next spin came due 130 seconds before NOW, with gen_speed 60 and a maximum of five
        // spins.
        return "{'is_the_client':true,'user':{'_id':'u1','name':'Ann','fb_id':'fb9','profile_pic':'',"
                + "'spins':{'available':" + available + ",'max':5,'gen_speed':60,'next_generation_time':" + (NOW - 130_000) + "},"
                + "'race':[{'stars':3,'record':100},{'stars':1,'record':5}],"
                + "'messages':[{'_id':'m1','from_id':'x','subject':'Hi','content':'c','readed':false}],'achievements':[601,999,600,620,615]},"
                + "'gamestate':{'passive_income':0,'available_money':2000,'salary':1000,'children':2,'child_expenses':100,'tax_expenses':200,"
                + "'inventory':[{'_id':'a1','type':0,'details':{'original_cost':2500,'cost':3000,'payment':100,'income':250,'is_rented':true}}],"
                + "'pending_events':['e1','e2']}}";
    }

    @Test
    public void readsPlayerAndCatchesUpSpins() {
        GameState p = new GameState(player(1), NOW);
        assertTrue(p.isClient);
        assertEquals("u1", p.user.getPlayerId());
        // Spins came due at NOW-130000, NOW-70000 and NOW-10000, so 1 + 3 = 4.
        assertEquals(4, p.user.spins);
        assertEquals(NOW + 50_000, p.user.nextSpinTime); // three spins came due; the next one a minute after the last
        // Starting from 4, the same three spins would give 7, but the count stops at the maximum
        // of 5.
        assertEquals(5, new GameState(player(4), NOW).user.spins);
        assertEquals(2, p.user.getRaces().size());
        assertEquals(3, p.user.getRaces().get(0).stars);
        assertEquals("m1", p.user.getMessages().get(0).getMessageId());
        assertEquals(600, p.user.getAchievements().get(0).getId());
        // Five achievement ids go in and four come out, in a different order.
        assertEquals(4, p.user.getAchievements().size());
        assertEquals(615, p.user.getAchievements().get(3).getId()); // 100 multiplayer games, after the 100 wins
        assertEquals("http://graph.facebook.com/fb9/picture?width=100&height=100", p.user.getProfilePicUrl());
        assertEquals(2000, p.availableMoney);
        // Salary 1000 plus the asset's income 250 makes 1250; expenses are 2 children times 100,
        // plus 200 tax, plus the asset's payment 100, which makes 500.
        assertEquals(Long.valueOf(1250), p.getIncomeSummary().get("total_income"));
        assertEquals(Long.valueOf(500), p.getIncomeSummary().get("total_expenses"));

        // Updating from the same JSON, which still lists e1, leaves only e2, so an event marked
        // done stays dropped across updates.
        p.markEventDone("e1");
        p.updateFromJson(player(1), NOW);
        assertEquals(1, p.pendingEvents.size());
        assertEquals("e2", p.pendingEvents.get(0));
    }

    @Test
    public void evaluatesCardFormulas() {
        GameState p = new GameState(player(1), NOW);
        // The first inventory item's fields: 2500 - 3000 + 250 = -250.
        assertEquals(-250, AppUtils.evaluateFormula("asset_property", 0, "original_cost - cost + income", p, 0));
        // 1000 + 2 × 100 = 1200, with multiplication before addition.
        assertEquals(1200, AppUtils.evaluateFormula("player_property", 0, "salary + children * child_expenses", p, 0));
        // 10 percent of the base 2000.
        assertEquals(200, AppUtils.evaluateFormula("percent", 2000, "10", p, 0));
        assertEquals(7, AppUtils.evaluateFormula("constant", 0, "7", p, 0));
        // A number before a parenthesis multiplies it: 2 × 4² - 2³ = 32 - 8 = 24.
        assertEquals(24, AppUtils.evaluateFormula("player_property", 0, "2(3 + 1)^2 - 2^3", p, 0));
        // A formula that does not parse evaluates to 0.
        assertEquals(0, AppUtils.evaluateFormula("player_property", 0, "salary +", p, 0));
    }

    @Test
    public void forSaleFiguresRoundTheMarkupAndThePaymentUp() {
        // A for_sale_modifier of 10 raises the figures by 10 percent.
        java.util.Map<String, Long> fs = new GameItem("{'details':{'cost':1005,'downpayment':205,'credit':800,'payment':33,'for_sale_modifier':10}}")
                .getForSaleFigures();
        assertEquals(Long.valueOf(226), fs.get("for_sale_downpayment")); // 205 + 20.5 up
        // 1005 + 100.5 = 1105.5, rounded up.
        assertEquals(Long.valueOf(1106), fs.get("for_sale_cost"));
        assertEquals(Long.valueOf(37), fs.get("for_sale_payment")); // 33 * 880 / 800 = 36.3, up
    }
}
