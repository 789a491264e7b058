/*
 * Runs one game job per test against the server from AppHost.server(): setUp() clears croutons,
 * marks thirteen tutorial tips as seen, signs up a guest, creates a level-1 type-0 game and turns
 * off its start layer. Each test first edits the game's JSON on the server through me() or
 * server().game(gid), then show() fetches the game and launches ActivityGame. Menus, cards and
 * dialogs are then driven through helpers that search the shown views by class or exact text.
 * Checks read both the screen and the server's state; game holds the activity the last show()
 * launched, and level() reads the per-game session scope.
 */
package com.garvelor.moneyrace2.library.game;

import static com.garvelor.moneyrace2.library.AppHost.*;
import static com.garvelor.moneyrace2.library.game.ActivityGameTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game screen's other jobs, each from its menu item or card to the stand-in server and back on screen. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by setUp() for each test; two tests replace gid with a type-1 game before calling
     * show().
     */
    private String uid, gid;
    private ActivityGame game;

    @Before
    public void setUp() throws Exception {
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        for (String tip : ("first_enter wheel first_action_business first_loan_downpayment first_casual_expenses first_surprise first_payday "
                + "first_income_statement first_balance_sheet first_stocks_market first_real_estate_market first_bank tip_menu_options").split(" ")) {
            new PreferencesStore(app).setFlag("tutorial_game_" + tip, true);
        }
        uid = new JSONObject(post("/auth/signup/guest", "")).getJSONObject("dashboard").getJSONObject("user").getString("_id");
        gid = new JSONObject(post("/games/user/" + uid + "/type/0/level/1", "")).getString("_id");
        // Set on the server before any show(), so every answer fetched afterwards carries it.
        server().game(gid).put("open_start_layer", false);
    }

    /** The player's state on the server. */
    private JSONObject me() {
        // The first entry in players is the guest signed up in setUp(); tests edit this object in
        // place to set up a state before show() and read it to check what requests changed.
        return server().game(gid).optJSONArray("players").optJSONObject(0).optJSONObject("gamestate");
    }

    /** Opens the game as the dashboard does, with the server's state as it is now. */
    private void show(String money) throws Exception {
        // Posts again on every call, so a later show() picks up server edits made since the last
        // one.
        ActivityGame.pendingGameResponse = post("/games/" + gid + "/user/" + uid + "/", "");
        game = (ActivityGame) launch(new Intent(app, ActivityGame.class));
        // The expected money text doubles as the sign that the screen has loaded this answer.
        waitUntil(() -> texts().contains(money));
    }

    private void menu(int id) {
        game.findViewById(id).performClick();
    }

    private static void tap(String text) {
        waitUntil(() -> find(text) != null);
        find(text).performClick();
    }

    /**
     * Writes into the first shown EditText in tree order; each dialog used here shows only one.
     */
    private static void type(String amount) {
        ((EditText) views(EditText.class).get(0)).setText(amount);
    }

    /**
     * Buttons are TextView subclasses, so this also finds them by their label; the first match in
     * tree order wins.
     */
    private static View find(String text) {
        for (View v : views(TextView.class)) if (((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    private static List<View> views(Class<?> type) {
        List<View> out = new ArrayList<>();
        collect(current.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * A view that is not shown is skipped with all its children, so hidden dialogs and rows never
     * match.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (!view.isShown()) return;
        if (type.isInstance(view)) out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    private static void see(String text) {
        waitUntil(() -> texts().contains(text));
    }

    /**
     * Scopes the shared session to this game before reading, so the flags belong to gid; true
     * reads isLevelFinished, false isLevelStarted.
     */
    private boolean level(boolean finished) {
        PreferencesStore session = MyApplication.getInstance().getSession();
        session.useScope(gid, app);
        return finished ? session.isLevelFinished() : session.isLevelStarted();
    }

    @Test
    public void theStockMarketTradesAnAmountAtItsPriceAndTheNewsAreCached() throws Exception {
        // The timestamp is now, so the game's answer carries this news item.
        server().game(gid).put("last_updated_stocks", new JSONObject().put("date_updated", System.currentTimeMillis())
                .put("stocks", new JSONArray().put(new JSONObject("{'name':{'en':'Oil Co'},'variation_text':'-6%','level_min':1,'level_max':5}"))));
        show("2,000");
        see("Oil Co -6%"); // the news of the game's answer, kept in the preferences until shown
        // Once shown, the stored news is left as an empty stocks list.
        assertEquals("{\"stocks\":[]}", new PreferencesStore(app).getLastUpdatedStocks());
        menu(R.id.iv_menu_stocks);
        see("Tech Corp\nprice: 20");
        type("101"); // 2,020 > 2,000: refused before any request
        tap("Buy");
        see(app.getString(R.string.not_enough_available_money));
        // 5 shares at 20 cost 100: 2,000 falls to 1,900, on screen and on the server.
        type("5");
        tap("Buy");
        see("1,900");
        assertEquals(1900, me().getLong("available_money"));
        menu(R.id.iv_menu_stocks);
        see("Tech Corp\nprice: 20\nshares: 5");
        // 6 is more than the 5 held; then 2 sold at 20 bring back 40, 1,900 to 1,940.
        type("6");
        tap("Sell");
        see(app.getString(R.string.not_enough_shares));
        type("2");
        tap("Sell");
        see("1,940");
    }

    @Test
    public void theMarketBuysSellsAndTellsWhatIsAlreadySold() throws Exception {
        // 12,000 pays for the 5,000 House, leaving 7,000, still enough for the 6,000 Shop added to
        // bot_market.
        me().put("available_money", 12000);
        server().game(gid).getJSONArray("bot_market").put(new JSONObject("{'_id':'m2','type':0,'name':{'en':'Shop'},'details':{'cost':6000}}"));
        show("12,000");
        menu(R.id.iv_menu_real_estate_market);
        see("House\ncost: 5,000");
        tap("Buy");
        see("7,000");
        assertEquals("House", me().getJSONArray("inventory").getJSONObject(0).getJSONObject("name").getString("en"));
        menu(R.id.iv_menu_real_estate_market);
        see("Shop\ncost: 6,000");
        // Removed after the list was shown, so the Buy tap asks for an item the server no longer
        // has.
        server().game(gid).getJSONArray("bot_market").remove(0); // someone else bought it
        tap("Buy");
        see(app.getString(R.string.asset_already_sold, "Shop"));
        menu(R.id.iv_menu_real_estate_market);
        // One Sell on the list and one on the screen it opens; the server must then mark the first
        // inventory item with for_sale 1.
        tap("Sell"); // the player's own property
        tap("Sell");
        waitUntil(() -> me().optJSONArray("inventory").optJSONObject(0).optInt("for_sale") == 1);
    }

    @Test
    public void anOfferForThePlayersPropertyIsRefusedForLackOfCashDeclinedOrAccepted() throws Exception {
        me().getJSONArray("inventory").put(new JSONObject("{'_id':'i9','type':0,'name':{'en':'Small flat'},'details':{'cost':3000}}"));
        JSONArray events = server().game(gid).getJSONArray("events");
        // Three offers, event 511, from bot1 for item i9: the first at 3,000, the other two at
        // 1,500, each queued in the player's pending_events.
        for (int i = 1; i <= 3; i++) {
            events.put(new JSONObject().put("_id", "e" + i).put("event", 511).put("time", 0).put("details",
                    new JSONObject().put("seller_id", uid).put("buyer_id", "bot1").put("item_id", "i9").put("amount", i == 1 ? 3000 : 1500)));
            me().getJSONArray("pending_events").put("e" + i);
        }
        show("2,000");
        String offer = app.getString(R.string.event_market_offer_made, "Bot Ann");
        see(offer);
        tap("Accept"); // Bot Ann has 2,000 of the 3,000 offered
        see(app.getString(R.string.buyer_not_enough_available_money));
        View declined = find("Decline");
        tap("Decline");
        waitUntil(() -> find("Decline") != null && find("Decline") != declined); // the third offer's card
        assertEquals(2, server().game(gid).getJSONArray("events").length()); // the first stays, unanswered
        tap("Accept");
        // Accepting the third offer's 1,500 takes 2,000 to 3,500 and empties the inventory.
        see("3,500");
        assertEquals(0, me().getJSONArray("inventory").length());
    }

    @Test
    public void aSaleOfThePlayersPropertyNamesTheItemByItsIdAmongTheMarketsOrTheBuyers() throws Exception {
        server().game(gid).getJSONArray("bot_market").put(new JSONObject("{'_id':'m9','pid':9,'type':0,'name':{'en':'Shop'},'details':{'cost':6000}}"));
        server().game(gid).getJSONArray("players").getJSONObject(1).getJSONObject("gamestate").getJSONArray("inventory")
                .put(new JSONObject("{'_id':'i9','type':0,'name':{'en':'Small flat'},'details':{'cost':3000}}"));
        // Two sales, event 501: e1 has no buyer and names the market item by its pid 9, e2 names
        // bot1 and item i9, which is in that bot's inventory.
        for (int i = 1; i <= 2; i++) {
            server().game(gid).getJSONArray("events").put(new JSONObject().put("_id", "e" + i).put("event", 501).put("time", 0).put("details", new JSONObject()
                    .put("seller_id", uid).put("buyer_id", i == 1 ? JSONObject.NULL : "bot1").put("item_id", i == 1 ? "9" : "i9")));
            me().getJSONArray("pending_events").put("e" + i);
        }
        show("2,000");
        // With no buyer the message names the market's bot; after Accept, the second card names
        // Bot Ann and the flat.
        see(app.getString(R.string.event_market_property_someone_bought_from_you, app.getString(R.string.bot_name_on_market), "Shop"));
        tap("Accept");
        see(app.getString(R.string.event_market_property_someone_bought_from_you, "Bot Ann", "Small flat"));
    }

    @Test
    public void theBankLendsAndIsRepaidAndWithoutALoanTellsSo() throws Exception {
        show("2,000");
        menu(R.id.iv_menu_bank);
        type("100");
        tap(app.getString(R.string.pay_debt)); // no bank loan yet: the debt card
        see(app.getString(R.string.bankloanrejected_title));
        tap("OK");
        menu(R.id.iv_menu_bank);
        tap(app.getString(R.string.request_a_bank_loan));
        // The loan takes money from 2,000 to 3,000; paying back 400 then leaves 2,600 and a
        // credit_cards_debt of 600.
        see("3,000");
        menu(R.id.iv_menu_bank);
        type("400");
        tap(app.getString(R.string.pay_debt));
        see("2,600");
        assertEquals(600, me().getLong("credit_cards_debt"));
    }

    @Test
    public void aBankruptPlayerSellsTheAssetsTickedAndTheirSumIsShown() throws Exception {
        // At -500 and bankrupt, holding a flat of cost 3,000 with credit 2,400 and 10 Tech Corp
        // shares at price 20.
        me().put("available_money", -500).put("bankrupcy", true).getJSONArray("inventory")
                .put(new JSONObject("{'_id':'i1','type':0,'name':{'en':'Small flat'},'details':{'cost':3000,'credit':2400}}"))
                .put(new JSONObject("{'_id':'s1','type':1,'name':{'en':'Tech Corp'},'details':{'stock_id':'s1','current_price':20,'quantity':10}}"));
        show("-500");
        see(app.getString(R.string.bankrupcy_title));
        List<View> boxes = views(CheckBox.class);
        String sum = app.getString(R.string.sell_assets) + ": ";
        // Box 0 is the flat and box 1 the shares: 600, then 600 + 200 = 800, then 200 with the
        // flat unticked.
        boxes.get(0).performClick();
        see(sum + "600"); // the flat: what of it is paid
        boxes.get(1).performClick();
        see(sum + "800"); // and 10 shares at the market's 20
        boxes.get(0).performClick();
        see(sum + "200");
        // Both ticked again and sold: -500 + 800 = 300, and the server clears bankrupcy.
        boxes.get(0).performClick();
        tap(app.getString(R.string.sell_assets));
        see("300");
        assertFalse(me().getBoolean("bankrupcy"));
    }

    /** Three turns played: the fourth is a payday of 800 (salary 1,000, taxes 200). */
    private void toPayday() throws Exception {
        // Actions 1, 0, 0 go straight to the server, before any game screen opens.
        for (int action : new int[]{1, 0, 0}) post("/games/" + gid + "/user/" + uid + "/playeraction", "{\"player_action\":" + action + "}");
        show("2,500"); // 3,300 less the payday, which the card pays out
        see("Payday");
        assertTrue(texts().contains("\ncashflow: 800"));
    }

    @Test
    public void thePaydayCardPaysTheCashflow() throws Exception {
        toPayday();
        tap("OK");
        // 3,300 is the 2,500 shown plus the 800 payday.
        see("3,300");
    }

    @Test
    public void thePaydayVideoDoublesThePaydayOnlyWhenAnAdIsLoaded() throws Exception {
        toPayday();
        String video = app.getString(R.string.payday_double_with_video);
        tap(video);
        see(app.getString(R.string.promo_not_available));
        Appodeal.loadForTest(128);
        tap(video);
        // 2,500 plus 800 twice gives 4,100, on screen and on the server.
        see("4,100");
        assertEquals(4100, me().getLong("available_money"));
    }

    @Test
    public void theGoalCardFinishesTheGameWhoseCardShowsTheScoreAndTheLevelEnds() throws Exception {
        // A won game_over_state stamped now; the level must count as started before the finish.
        me().put("game_over_state", new JSONObject().put("win", true).put("time", System.currentTimeMillis()));
        show("2,000");
        assertTrue(level(false));
        tap(app.getString(R.string.finish_game));
        waitUntil(() -> texts().stream().anyMatch(t -> t.endsWith("\nstars: 3")));
        assertTrue(texts().contains(app.getString(R.string.you_won)));
        assertTrue(server().game(gid).getBoolean("is_finished"));
        assertTrue(level(true));
        tap("OK");
        waitFor(ActivityDashboard.class);
    }

    @Test
    public void theGoalCardKeepsPlaying() throws Exception {
        me().put("game_over_state", new JSONObject().put("win", true).put("time", System.currentTimeMillis()));
        show("2,000");
        tap(app.getString(R.string.keep_playing));
        // The finish button stays visible with the panel closed, and neither the server nor the
        // session marks the game finished.
        waitUntil(() -> game.findViewById(R.id.button_finish_game).getVisibility() == View.VISIBLE && !game.actionPanel.isShowing());
        assertFalse(server().game(gid).getBoolean("is_finished"));
        assertFalse(level(true));
    }

    private void lose() throws Exception {
        // Called again mid-test to lose a second time, after the free continue has brought the
        // player back.
        me().put("is_alive", false).put("game_over_state", new JSONObject().put("win", false).put("time", System.currentTimeMillis()));
    }

    @Test
    public void aLostGameContinuesOnAFreeContinueThenOnlyByAPurchaseWhichStaysUnpaid() throws Exception {
        lose();
        show("2,000");
        tap(app.getString(R.string.gameover_continue));
        waitUntil(() -> me().optBoolean("is_alive"));
        waitUntil(() -> !game.actionPanel.isShowing());
        // The one free continue is used up: free_continues on the server reads 0.
        assertEquals(0, server().user(uid).getInt("free_continues"));
        lose();
        // The second loss reaches the running activity through refreshFromServer rather than a new
        // show().
        game.refreshFromServer(true, false);
        tap(app.getString(R.string.gameover_continue)); // product 812: the billing stand-in sells nothing
        int[] frames = {0};
        // A fixed wait of 50 polls; afterwards the player must still be dead on the server and the
        // panel still showing.
        waitUntil(() -> ++frames[0] > 50);
        assertFalse(me().getBoolean("is_alive"));
        assertTrue(game.actionPanel.isShowing());
        tap(app.getString(R.string.close));
        waitFor(ActivityDashboard.class);
        assertTrue(level(true));
    }

    @Test
    public void aContinueAfterTheGameFinishedIsRefused() throws Exception {
        lose();
        show("2,000");
        waitUntil(() -> find(app.getString(R.string.gameover_continue)) != null);
        // Finished only once the continue button is on screen, so the refusal comes from the
        // server's answer to the request.
        server().game(gid).put("is_finished", true);
        tap(app.getString(R.string.gameover_continue));
        see(app.getString(R.string.gameover_continue_invalid_game_finished));
    }

    @Test
    public void resigningEndsTheLevelAndLeaves() throws Exception {
        show("2,000");
        menu(R.id.iv_menu_resign);
        tap(app.getString(R.string.yes));
        waitFor(ActivityDashboard.class);
        assertTrue(server().game(gid).getBoolean("is_finished"));
        assertTrue(level(true));
    }

    @Test
    public void aFinishedMultiplayerGameThatNobodyWonIsLeft() throws Exception {
        // Replaces setUp()'s game with a new type-1 game, finished on the server before it is
        // opened.
        gid = new JSONObject(post("/games/user/" + uid + "/type/1/level/1", "")).getString("_id");
        server().game(gid).put("is_finished", true);
        show("2,000");
        menu(R.id.iv_menu_quit);
        waitFor(ActivityDashboard.class);
    }

    @Test
    public void spinsAreSentToAnOpponentWithoutAny() throws Exception {
        String other = new JSONObject(post("/auth/signup/guest", "")).getJSONObject("dashboard").getJSONObject("user").getString("_id");
        // A type-1 game with the second guest invited, and one action by uid hands the turn over.
        gid = new JSONObject(post("/games/user/" + uid + "/type/1/level/1", "{\"invitations\":\"" + other + "\"}")).getString("_id");
        post("/games/" + gid + "/user/" + uid + "/playeraction", "{\"player_action\":0}"); // the other's turn
        // The other guest gives away all 10 spins; after Accept, uid's count falls from 9 to 8 and
        // the other guest has 1.
        post("/user/" + other + "/sendspins", "{\"to_id\":\"bot1\",\"amount\":10}");
        show("9 / 10");
        see(app.getString(R.string.sendspins_title));
        tap("Accept");
        see("8 / 10");
        assertEquals(1, server().user(other).getJSONObject("spins").getInt("available"));
    }

    @Test
    public void thePlayersIncomeStatementAndBalanceSheetAreListed() throws Exception {
        // A flat with payment 100: the income statement must list 100, and the balance sheet its
        // cost 3,000 and credit 2,400.
        me().getJSONArray("inventory").put(new JSONObject("{'_id':'i1','type':0,'name':{'en':'Small flat'},'details':{'cost':3000,'credit':2400,'payment':100}}"));
        show("2,000");
        game.findViewById(R.id.iv_profile_pic).performClick();
        see("Bot Ann");
        assertTrue(texts().contains(app.getString(R.string.current_turn)) && texts().contains("Lv. 1 - Clerk"));
        tap("OK");
        game.findViewById(R.id.button_income_statement).performClick();
        see("expenses_for_loans"); // the rows the list shows
        assertTrue(texts().contains("100"));
        tap("OK");
        game.findViewById(R.id.button_balance_sheet).performClick();
        see("Small flat");
        assertTrue(texts().containsAll(List.of("3,000", "2,400")));
    }
}
