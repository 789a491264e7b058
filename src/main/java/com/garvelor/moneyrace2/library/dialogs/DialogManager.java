/*
 * Builds cards in one vertical LinearLayout held by a SlidingLayer, which is laid over the
 * activity's content view. Every card follows the same order. begin clears the old card and any
 * pending box and records whether the card may be dismissed. The helpers then append views in call
 * order, and open or buttons slides the panel in. Buttons made with an int action go through
 * click, while row buttons call the game's actions directly. amountField, nameField and the other
 * field references point into whichever card last created them. Answers for the game collect in a
 * list until takeResponses empties it.
 */
package com.garvelor.moneyrace2.library.dialogs;

import android.app.Activity;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.Achievement;
import com.garvelor.moneyrace2.library.AchievementListAdapter;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.AssetSale;
import com.garvelor.moneyrace2.library.GameEvent;
import com.garvelor.moneyrace2.library.GameItem;
import com.garvelor.moneyrace2.library.GameState;
import com.garvelor.moneyrace2.library.PlayerItem;
import com.garvelor.moneyrace2.library.PlayerListAdapter;
import com.garvelor.moneyrace2.library.PreferencesStore;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.SettingItem;
import com.garvelor.moneyrace2.library.SettingsAdapter;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.TutorialText;
import com.garvelor.moneyrace2.library.UserStore;
import com.garvelor.moneyrace2.library.dashboard.ActivityDashboard;
import com.garvelor.moneyrace2.library.flow.FlowController;
import com.garvelor.moneyrace2.library.game.ActivityGame;
import com.garvelor.moneyrace2.library.game.CardItem;
import com.garvelor.moneyrace2.library.game.CardsListAdapter;
import com.garvelor.moneyrace2.library.game.GameServer;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;
import com.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Map;

/**
 * The sliding panel that shows one card at a time over the activity. Buttons end in the
 * DialogListener set before each showX (primary = extra, secondary = main, dismiss = close/decline);
 * closing the layer tells the sliding listener, which moves the caller's queue on.
 */
public class DialogManager implements FlowController {

    /**
     * click maps action 0 to onPrimaryAction, 1 to onSecondaryAction, 2 to onDismiss and 9 to
     * onNeutralAction.
     */
    public interface DialogListener {
        void onPrimaryAction();

        void onSecondaryAction();

        void onDismiss();

        void onNeutralAction();
    }

    /** An inner box shown inside the card (the delete-account question); closed with the panel. */
    public class Pending {
        /**
         * The box currently shown at the top of the card, or null. It is set only by the settings
         * list when its type 99 row is tapped.
         */
        private View view;

        public boolean isActive() {
            return view != null;
        }

        /**
         * Does nothing when no box is shown, so begin can call it for every card.
         */
        public void clear() {
            if (view != null) {
                content.removeView(view);
                view = null;
            }
        }
    }

    /**
     * One instance lives as long as the manager; callers can ask isActive to learn whether the
     * delete-account box is up.
     */
    public final Pending pending = new Pending();

    private Activity activity;
    // The game screen's actions, run by the buttons inside its cards.
    private ActivityGame.GameActions game;
    /**
     * Receives actions 4 to 8 from click.
     */
    private ActivityDashboard.DashboardCallbacks dashboard;
    private SlidingLayer layer;
    private LinearLayout content;
    private DialogListener listener;
    /**
     * begin sets this for each card. The manager only stores it, and callers read it through
     * isDismissable.
     */
    private boolean dismissable = true;
    /**
     * These point at the fields of the last card that built them. getName and getPassword
     * therefore read whichever of showSyncFacebook or showProfile ran last.
     */
    private EditText nameField, passwordField, emailField;
    private ImageView avatar;
    // The game's answers, taken by the game when the panel closes.
    private ArrayList<GameServer.ServerRequest> responses = new ArrayList<GameServer.ServerRequest>();
    /**
     * 0 or 1, set by switchDownpayment: the index of the loan shown.
     */
    private int selectedLoan;
    /**
     * The donation, stock, bank and snipe cards all replace this field. getSelectedAmount reads
     * the one on the card built last.
     */
    private EditText amountField;
    private Button continueButton;
    /**
     * showGameOver and showDefeat set these for the caller to read; nothing here shows or hides
     * views based on them.
     */
    public boolean scoreVisible, continueVisible;
    /**
     * These hold the current card's title and message, and each begin replaces them. showScore
     * appends to messageText.
     */
    public TextView titleText, messageText;

    public DialogManager(Activity activity, ActivityGame.GameActions game, ActivityDashboard.DashboardCallbacks dashboard) {
        this.activity = activity;
        this.game = game;
        this.dashboard = dashboard;
        // Built in code with no attributes. Each -1 below is MATCH_PARENT, so the content fills
        // the layer and the layer fills the activity's content frame.
        layer = new SlidingLayer(activity, null);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        content.setBackgroundColor(0xF010263E);
        // Clickable, so taps on empty parts of the card are taken by the card instead of reaching
        // views beneath the panel.
        content.setClickable(true);
        layer.addView(content, new FrameLayout.LayoutParams(-1, -1));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layer, new ViewGroup.LayoutParams(-1, -1));
    }

    public boolean isShowing() {
        return layer.isOpened();
    }

    /** True while the panel is free for the next card. */
    public boolean isFree() {
        return !layer.isOpened();
    }

    public boolean isDismissable() {
        return dismissable;
    }

    /**
     * The views are removed before the close animation starts, so the panel slides away empty.
     */
    public void hide() {
        content.removeAllViews();
        layer.closeLayer(true);
    }

    /**
     * click reads this field when a button is pressed. A card shown without a new listener
     * therefore reports to the previous one.
     */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setSlidingListener(SlidingLayer.OnInteractListener slidingListener) {
        layer.setOnInteractListener(slidingListener);
    }

    public String getName() {
        return nameField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * The avatar view is set only by showProfile.
     */
    public void setAvatar(Uri uri) {
        ImageDisplay.getInstance().displayWithFade(uri.toString(), avatar);
    }

    /**
     * Loads the key's queued messages, then drains them after the description, each one after a
     * blank line.
     */
    public void showTutorial(String key) {
        TutorialText.loadTutorialMessages(key, activity);
        String text = TutorialText.getTutorialDescription(key, activity);
        while (TutorialText.hasPendingMessages()) {
            text += "\n\n" + TutorialText.nextPendingMessage();
        }
        begin(TutorialText.getTutorialTitle(key, activity), text, true);
        // The tutorial gets no DialogListener of its own, so its button closes the panel itself.
        button(content, StringIds.ok, 3);
        open();
    }

    /**
     * The three fields are kept so that action 6 can read email, password and name when Register
     * is pressed.
     */
    public void showSyncFacebook(UserStore user, Boolean reloadSession) {
        begin(s(StringIds.register_account), s(StringIds.register_account_descrip), true);
        emailField = field(StringIds.account_email, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = field(StringIds.password, null, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nameField = field(StringIds.name_hint, user.name, 0);
        button(content, StringIds.register, 6);
        button(content, StringIds.login_with_facebook, 7);
        button(content, StringIds.close, 8);
        open();
    }

    public void showUpdateVersion(int importance) {
        // importance 0 means a required update. That card cannot be dismissed and has no Later
        // button. Any other value adds Later as action 2.
        boolean required = importance == 0;
        begin(s(required ? StringIds.update_version_required_title : StringIds.update_version_available_title),
                s(required ? StringIds.update_version_required_descrip : StringIds.update_version_available_descrip), !required);
        button(content, StringIds.update_version_confirm, 1);
        if (!required) {
            button(content, StringIds.later, 2);
        }
        open();
    }

    /**
     * Only a guest gets the register button, which reports as the primary action.
     */
    public void showLogout(Boolean isGuest) {
        begin(s(StringIds.logout), s(isGuest ? StringIds.logout_guest_descrip : StringIds.logout_guest_descrip_2), true);
        if (isGuest) {
            button(content, StringIds.register_account, 0);
        }
        button(content, StringIds.logout, 1);
        button(content, StringIds.cancel, 2);
        open();
    }

    public void showProfile(UserStore user) {
        begin(s(StringIds.edit_profile_title), s(StringIds.edit_profile_descrip), true);
        avatar = picture(user.getProfilePicUrl());
        button(content, StringIds.change_profile_picture, 0);
        nameField = field(StringIds.name_hint, user.name, 0);
        passwordField = field(StringIds.change_password_hint, null, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(content, StringIds.save_changes, 1);
        button(content, StringIds.close, 2);
        open();
    }

    /**
     * The checkbox goes into the caller's map under cb_promotional_communications, so the caller
     * can read its state after Accept. The card is marked not dismissable.
     */
    public void showPromoConsent(Map<String, Object> checkboxes) {
        begin(s(StringIds.game_disclosure_title), s(StringIds.game_disclosure_text_content), false);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(StringIds.game_disclosure_checkbox_promotional_communications);
        content.addView(checkBox);
        checkboxes.put("cb_promotional_communications", checkBox);
        button(content, StringIds.accept, 1);
        open();
    }

    public void showDeclinedInvites() {
        message(s(StringIds.invitations_declined_title), s(StringIds.invitations_declined_descript), null);
    }

    /**
     * OK, the first button, is action 1, and rate_later below it is action 0.
     */
    public void showRateGame() {
        begin(s(StringIds.rate_title), s(StringIds.rate_descrip), true);
        button(content, StringIds.ok, 1);
        button(content, StringIds.rate_later, 0);
        open();
    }

    /**
     * An empty list still shows, with no_achievements_obtained as the message.
     */
    public void showAchievements(UserStore user) {
        ArrayList<Achievement> achievements = user.getAchievements();
        begin(s(StringIds.achievements), s(achievements.isEmpty() ? StringIds.no_achievements_obtained : StringIds.achievements_descrip), true);
        list(new AchievementListAdapter(activity, 0, achievements));
        button(content, StringIds.ok, 1);
        open();
    }

    public void showAbout(UserStore user) {
        message(s(StringIds.about), s(StringIds.about_text) + "\n\n" + s(StringIds.version_text) + " " + AppUtils.getAppVersionName(activity), null);
    }

    /**
     * Builds rows for setting types 0, 1, 2, 3 and 99. Tapping type 99 asks about deleting the
     * account; any other type flips its stored value.
     */
    public void showSettings(final PreferencesStore preferences) {
        begin(s(StringIds.settings), s(StringIds.card_settings_descrip), true);
        final ArrayList<SettingItem> items = new ArrayList<SettingItem>();
        for (int type : new int[]{0, 1, 2, 3, 99}) {
            items.add(new SettingItem(type));
        }
        final SettingsAdapter adapter = new SettingsAdapter(activity, 0, items, preferences);
        list(adapter).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = items.get(position);
                if (item.getType() == 99) {
                    // The question box is inserted at index 0, above the title. Yes is action 4
                    // (dashboard.deleteAccount) and no is action 5, which removes the box.
                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    text(box, s(StringIds.delete_account_title));
                    text(box, s(StringIds.delete_account_descrip));
                    button(box, StringIds.yes, 4);
                    button(box, StringIds.no, 5);
                    // Clearing first keeps at most one question box on the card, even if the row
                    // is tapped twice.
                    pending.clear();
                    content.addView(box, 0);
                    pending.view = box;
                } else {
                    // Writes the flipped value to preferences, then has the adapter redraw its
                    // rows.
                    item.setEnabled(preferences, !item.isEnabled(preferences));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        button(content, StringIds.ok, 1);
        open();
    }

    /**
     * Each stat goes on its own line as key: value after the description. The map's iteration
     * order decides the order of the lines.
     */
    public void showStats(UserStore user) {
        StringBuilder text = new StringBuilder(s(StringIds.stats_descrip));
        for (Map.Entry<String, Long> stat : user.stats.entrySet()) {
            text.append("\n").append(stat.getKey()).append(": ").append(stat.getValue());
        }
        message(s(StringIds.stats), text, null);
    }

    public void showInvite(String name, String picUrl) {
        message(s(StringIds.friend_joined_title), name + "\n" + s(StringIds.friend_joined_descript), picUrl);
    }

    public void showGift(int amount, String senderName, String senderPicUrl) {
        // Example: amount 1 picks spins_single and amount 3 picks spins. Either word goes into the
        // sentence with the sender's name and the amount.
        String spins = s(amount == 1 ? StringIds.spins_single : StringIds.spins);
        message(s(StringIds.spins_received), activity.getString(StringIds.someone_sent_you_spins, senderName, amount, spins), senderPicUrl);
    }

    /**
     * Accept is the secondary action and decline is dismiss.
     */
    public void showGameInvite(String inviterName, String picUrl) {
        begin(s(StringIds.invitations_received_title), inviterName + "\n" + s(StringIds.invitations_received_descript)
                + "\n" + s(StringIds.would_you_like_accept_invitation), true);
        picture(picUrl);
        button(content, StringIds.accept, 1);
        button(content, StringIds.decline, 2);
        open();
    }

    /**
     * Items must be GameServer.ServerRequest objects, because the cast is unchecked. Only
     * takeResponses empties the list.
     */
    public void addResponses(ArrayList<? extends Response> items) {
        responses.addAll((ArrayList<GameServer.ServerRequest>) items);
    }

    /** The game's card is done: closing it hands its answers to the game. */
    public void next() {
        hide();
    }

    /**
     * Like next, this only hides the panel; queued responses stay until takeResponses.
     */
    public void processResponses() {
        hide();
    }

    /**
     * Hands over the current list and starts a fresh one. Each answer is returned once, and later
     * additions do not touch the list already returned.
     */
    public ArrayList<GameServer.ServerRequest> takeResponses() {
        ArrayList<GameServer.ServerRequest> taken = responses;
        responses = new ArrayList<GameServer.ServerRequest>();
        return taken;
    }

    public int getSelectedLoanIndex() {
        return selectedLoan;
    }

    /**
     * The stock and bank row buttons call this at click time, so the amount typed at that moment
     * is used.
     */
    public long getSelectedAmount() {
        return AppUtils.parseLongOrZero(amountField.getText().toString());
    }

    /**
     * Accept is secondary and decline is dismiss. The card is marked not dismissable.
     */
    public void showCollectCash(GameItem item) {
        card(item, StringIds.accept, 1, StringIds.decline, 2);
    }

    public void showDownpayment(ArrayList<String> loans, GameItem item, GameState player) {
        switchDownpayment(true, loans, item, player);
    }

    /** The item bought on the first or the second down-payment loan the server offers. */
    public void switchDownpayment(boolean first, ArrayList<String> loans, GameItem item, GameState player) {
        // first picks loan 0, otherwise loan 1. The loan text is added only when that index
        // exists. Example: one loan with first false shows the item text alone.
        selectedLoan = first ? 0 : 1;
        begin(item.getName(), itemText(item) + (selectedLoan < loans.size() ? "\n" + loans.get(selectedLoan) : ""), false);
        button(content, StringIds.buy, 1);
        // With two or more loans, a primary button switches to the other loan. Its label depends
        // on which loan is shown.
        if (loans.size() > 1) {
            button(content, first ? StringIds.change_loan_for_for_just_the_money_needed : StringIds.change_loan_for_the_total_amount_of_downpayment, 0);
        }
        buttons(StringIds.pass, 2);
    }

    /**
     * Buy (secondary) appears only when cash can pay. Downpayment is primary and pass is dismiss.
     */
    public void showBuyBusiness(GameItem item, Boolean canSpendCash) {
        begin(item.getName(), itemText(item), false);
        if (canSpendCash) {
            button(content, StringIds.buy, 1);
        }
        buttons(StringIds.downpayment, 0, StringIds.pass, 2);
    }

    public void showSellAsset(GameItem item, GameState player) {
        card(item, StringIds.sell, 1, StringIds.pass, 2);
    }

    public void showLoan(GameItem item) {
        card(item, StringIds.accept, 1, StringIds.pass, 2);
    }

    public void showDonation(GameItem item, GameState player) {
        begin(item.getName(), itemText(item), false);
        // Starts at 10. The caller reads it through getSelectedAmount after donate, the secondary
        // action, is pressed.
        amountField = field(StringIds.value, "10", 0);
        buttons(StringIds.donate, 1, StringIds.pass, 2);
    }

    /**
     * Each entry of the income summary map becomes one list row.
     */
    public void showIncomeStatement(GameState player, PreferencesStore preferences) {
        begin(s(StringIds.income_statement), player.getProfession(), true);
        list(new CardsListAdapter(activity, 0, cards(player.getIncomeSummary())));
        buttons(StringIds.ok, 1);
    }

    public void switchIncomeStatement(boolean income, GameState player, PreferencesStore preferences) {
        showIncomeStatement(player, preferences);
    }

    /** Shown with no DialogListener of its own, so its button closes the panel itself. */
    public void showBalanceSheet(GameState player, ArrayList<GameItem> stocks, Boolean active, PreferencesStore preferences) {
        // Capital summary rows come first, then one extended row per inventory item with its cost
        // and credit.
        ArrayList<CardItem> items = cards(player.getCapitalSummary());
        for (GameItem item : player.inventory) {
            items.add(new CardItem(item.getName(), AppUtils.formatNumber(item.getCost()), AppUtils.formatNumber(item.getCredit()), null));
        }
        begin(s(StringIds.balance_sheet), "", true);
        CardsListAdapter adapter = new CardsListAdapter(activity, 0, items);
        adapter.setExtendedLayout(true);
        list(adapter);
        buttons(StringIds.ok, 3);
    }

    /**
     * line drops zero figures, so for example a turnNumber of 0 adds no turns line.
     */
    public void showStats(GameState player, int turnNumber, Boolean active) {
        message(s(StringIds.stats), player.getProfession() + line("level", player.level) + line("turns", turnNumber)
                + line("valuation", player.getValuation()), null);
    }

    public void showPayday(GameState player, long incomeDelta, long passiveDelta) {
        // The cashflow, capital and debt lines carry the balance, incomeDelta and passiveDelta,
        // and any of them that is 0 is left out. OK is secondary and the video button is primary.
        begin(s(StringIds.payday), line("cashflow", player.getBalance()) + line("capital", incomeDelta) + line("debt", passiveDelta), true);
        buttons(StringIds.ok, 1, R.string.payday_double_with_video, 0);
    }

    public void showStockMarket(ArrayList<GameItem> stocks, GameState player) {
        begin(s(StringIds.stocks), "", true);
        // One shared quantity field, starting at 1, serves every stock row.
        amountField = field(StringIds.value, "1", 0);
        for (final GameItem stock : stocks) {
            LinearLayout row = row(stock.getName() + line("price", stock.getCurrentPrice()) + line("shares", player.getDividendQuantity(stock.getStockId())));
            // The row buttons bypass click and the DialogListener and call GameActions directly;
            // nothing here closes the card.
            button(row, StringIds.buy, v -> game.tradeStock(stock, getSelectedAmount(), true));
            button(row, StringIds.sell, v -> game.tradeStock(stock, getSelectedAmount(), false));
        }
        buttons(StringIds.ok, 1);
    }

    public void showMarket(ArrayList<GameState> players, ArrayList<GameItem> market, ArrayList<GameEvent> events) {
        switchMarket(true, players, market, events);
    }

    /** What can be bought (the bot market and the other players' items for sale), or the player's own property to sell. */
    public void switchMarket(boolean buying, ArrayList<GameState> players, ArrayList<GameItem> market, ArrayList<GameEvent> events) {
        // When buying, the card lists the market items, then other players' items with getForSale
        // 1. When selling, it lists only the isClient player's items of type 0. Buy is primary,
        // sell is action 9 (neutral) and close is secondary.
        begin(s(StringIds.market), "", true);
        // In selling mode the empty list skips the bot market.
        for (final GameItem item : buying ? market : new ArrayList<GameItem>()) {
            button(row(item.getName() + line("cost", item.getCost())), StringIds.buy, v -> game.buyFromMarket(item, item.getObjectId()));
        }
        for (GameState player : players) {
            for (int i = 0; i < player.inventory.size(); i++) {
                final GameItem item = player.inventory.get(i);
                // index is copied into an effectively final local so each lambda keeps its own
                // position. sellItem gets the position within that player's inventory.
                final int index = i;
                // A player with isClient true never lists items for buying. Only that player's
                // items can appear for selling.
                if (buying && !player.isClient && item.getForSale() == 1) {
                    button(row(item.getName() + line("cost", item.getCost())), StringIds.buy, v -> game.buyFromMarket(item, item.getObjectId()));
                } else if (!buying && player.isClient && item.type == 0) {
                    button(row(item.getName() + line("cost", item.getCost())), StringIds.sell, v -> game.sellItem(index));
                }
            }
        }
        buttons(StringIds.buy, 0, StringIds.sell, 9, StringIds.close, 1);
    }

    public void showBank(GameState player) {
        // The credit score line is left out when it is 0, since line skips zeros.
        begin(s(StringIds.bank), line("credit_score", player.creditScore), true);
        amountField = field(StringIds.value, "", 0);
        // The card-debt row pays with the typed amount. Each inventory item with credit above 0
        // gets its own pay row, which passes its inventory index.
        button(row(s(StringIds.credit_cards) + line("debt", player.creditCardsDebt)), StringIds.pay_debt, v -> game.repayBankLoan(getSelectedAmount()));
        for (int i = 0; i < player.inventory.size(); i++) {
            final int index = i;
            GameItem item = player.inventory.get(i);
            if (item.getCredit() > 0) {
                button(row(item.getName() + line("credit", item.getCredit())), StringIds.pay_debt, v -> game.repayDebt(index, getSelectedAmount()));
            }
        }
        // Loan requests go straight to GameActions. Close, action 3, hides the panel without the
        // listener.
        button(content, StringIds.request_a_bank_loan, v -> game.sendLoanRequest());
        buttons(StringIds.close, 3);
    }

    public void switchBank(boolean first, GameState player, int index, boolean animate) {
        showBank(player);
    }

    public void showGoalReached(int gameType, int averageLevel) {
        begin(s(StringIds.you_won), line("level", averageLevel), false);
        buttons(StringIds.keep_playing, 1, StringIds.finish_game, 0);
    }

    /**
     * scoreVisible is true only for gameType 0. The title is you_won when winner is the same
     * object as player; otherwise the winner's name goes into event_someone_won.
     */
    public void showGameOver(GameState winner, GameState player, int averageLevel, int turnNumber, int gameType, Boolean canSell) {
        scoreVisible = gameType == 0;
        begin(winner == player ? s(StringIds.you_won) : activity.getString(StringIds.event_someone_won, winner.user.name),
                line("level", averageLevel) + line("turns", turnNumber), false);
        buttons(StringIds.ok, 1, StringIds.players_title, 0);
    }

    /**
     * Appends to the current card's message. A score of 0 adds nothing.
     */
    public void showScore(int score) {
        messageText.append(line("stars", score));
    }

    /** The assets ticked are sold to pay the debts (the bankruptcy card). */
    public void showOffers(GameState player, ArrayList<GameItem> stocks) {
        // Nothing is ticked at first. Each checkbox toggles its AssetSale in sales, and the total
        // text is rebuilt from the whole list.
        begin(s(StringIds.bankrupcy_title), s(StringIds.bankrupcy_descrip), false);
        final ArrayList<AssetSale> sales = new ArrayList<AssetSale>();
        final TextView total = text(content, "");
        for (int i = 0; i < player.inventory.size(); i++) {
            GameItem item = player.inventory.get(i);
            final AssetSale sale = new AssetSale();
            sale.id = i;
            // A quantity of 0 or less counts as 1.
            sale.quantity = Math.max(1, item.getQuantity());
            // a stock sells at the market's price, a property or a business for what of it is paid
            sale.unitPrice = item.type == 1 ? item.getCurrentPrice() : item.getCost() - item.getCredit();
            // For a stock, the market entry with the same stock id overrides the item's own price.
            // Example: a non-stock item with cost 500 and credit 200 sells at 300.
            for (GameItem stock : stocks) {
                if (item.type == 1 && stock.getStockId().equals(item.getStockId())) {
                    sale.unitPrice = stock.getCurrentPrice();
                }
            }
            CheckBox box = new CheckBox(activity);
            box.setText(item.getName() + line("cost", item.getCost()) + line("credit", item.getCredit()));
            box.setOnClickListener(v -> {
                // When removeItemById returns false the sale is added, so a second click takes
                // back what the first one added.
                if (!AppUtils.removeItemById(sales, sale.id)) {
                    sales.add(sale);
                }
                total.setText(s(StringIds.sell_assets) + ": " + AppUtils.formatNumber(AppUtils.sumItemTotals(sales)));
            });
            content.addView(box);
        }
        // The list is read at click time, so only the ticked assets reach sellAssets.
        button(content, StringIds.sell_assets, v -> game.sellAssets(sales));
        open();
    }

    public void showDefeat(int averageLevel, int rounds, int continueOption) {
        // A negative continueOption hides the continue button and leaves continueButton unset.
        continueVisible = continueOption >= 0;
        begin(s(StringIds.you_lost), line("level", averageLevel) + line("turns", rounds), false);
        if (continueVisible) {
            continueButton = button(content, StringIds.gameover_continue, 0);
        }
        buttons(StringIds.close, 1);
    }

    /**
     * Relies on showDefeat having added the continue button.
     */
    public void highlightContinue() {
        continueButton.setSelected(true);
    }

    public void showResign() {
        begin(s(StringIds.resign), s(StringIds.resign_descrip), true);
        buttons(StringIds.yes, 1, StringIds.no, 2);
    }

    /**
     * Players appear in the order rotateList gives for whoseTurn. Passive income is shown as a
     * percentage of total expenses.
     */
    public void showPlayers(ArrayList<GameState> players, int whoseTurn, Boolean showCheckout) {
        ArrayList<PlayerItem> items = new ArrayList<PlayerItem>();
        for (GameState player : AppUtils.rotateList(players, whoseTurn)) {
            Map<String, Long> income = player.getIncomeSummary();
            PlayerItem item = new PlayerItem();
            item.picUrl = player.getProfilePicUrl();
            item.name = player.user.name;
            item.premium = player.user.isPremium();
            item.inRace = player.isAlive;
            item.level = player.level;
            item.profession = player.getProfession();
            item.passiveIncome = AppUtils.percentage(income.get("passive_income"), income.get("total_expenses"));
            items.add(item);
        }
        begin(s(StringIds.players_title), "", true);
        list(new PlayerListAdapter(activity, 0, items, false));
        buttons(StringIds.ok, 1);
    }

    public void showNoSpins() {
        begin(s(StringIds.outofspins_title), s(StringIds.outofspins_descrip), true);
        buttons(StringIds.outofspins_get_spins, 1, StringIds.close, 2);
    }

    public void showSnipe(String playerName, int spins) {
        begin(s(StringIds.sendspins_title), playerName, true);
        amountField = field(StringIds.value, "1", 0);
        buttons(StringIds.accept, 1, StringIds.cancel, 2);
    }

    public void showDebtInfo(Boolean active) {
        message(s(StringIds.bankloanrejected_title), s(StringIds.bankloanrejected_descrip), null);
    }

    /** A market offer to answer: 511 (an offer for the player's property) can be declined. */
    public void showEventOffer(GameEvent event, ArrayList<GameState> players, ArrayList<GameItem> market) {
        begin(s(StringIds.market), GameEvent.getEventText(activity, event, players, market), false);
        button(content, StringIds.accept, 1);
        if (event.getType() == 511) {
            button(content, StringIds.decline, 2);
        }
        open();
    }

    public void showEventNotice(GameEvent event, ArrayList<GameState> players, ArrayList<GameItem> market) {
        message(s(StringIds.market), GameEvent.getEventText(activity, event, players, market), null);
    }

    public void showItem(GameItem item, int quantity, boolean showPrice, boolean showFigures) {
        message(item.getName(), itemText(item), null);
    }

    /**
     * Looks up a string resource through the activity.
     */
    private String s(int id) {
        return activity.getString(id);
    }

    /**
     * Every card starts here. The pending box and old views are removed, dismissable is set, and
     * the title and then the message become the first two views, so later helpers append below
     * them.
     */
    private void begin(CharSequence title, CharSequence text, boolean canDismiss) {
        pending.clear();
        content.removeAllViews();
        dismissable = canDismiss;
        titleText = text(content, title);
        messageText = text(content, text);
    }

    /** A game turn card: the item and its answers (label, action pairs). */
    private void card(GameItem item, int... labelsAndActions) {
        begin(item.getName(), itemText(item), false);
        buttons(labelsAndActions);
    }

    /**
     * Takes label, action pairs, so the array length must be even. Example: buttons(ok, 1,
     * players_title, 0) adds OK as secondary and players as primary, then opens the panel.
     */
    private void buttons(int... labelsAndActions) {
        for (int i = 0; i < labelsAndActions.length; i += 2) {
            button(content, labelsAndActions[i], labelsAndActions[i + 1]);
        }
        open();
    }

    /**
     * The description is followed by the item's figures, and each figure that is 0 is left out.
     */
    private String itemText(GameItem item) {
        return item.getDescription() + line("cost", item.getCost()) + line("downpayment", item.getDownpayment()) + line("credit", item.getCredit())
                + line("payment", item.getPayment()) + line("income", item.getIncome()) + line("available_money", item.getAvailableMoney());
    }

    /** The figures as rows of a CardsListAdapter. */
    private ArrayList<CardItem> cards(Map<String, Long> values) {
        ArrayList<CardItem> items = new ArrayList<CardItem>();
        for (Map.Entry<String, Long> value : values.entrySet()) {
            items.add(new CardItem(value.getKey(), AppUtils.formatNumber(value.getValue())));
        }
        return items;
    }

    /** One figure of a game card; none when it is 0. */
    private String line(String name, long value) {
        // Example: line("cost", 0) gives "", while a nonzero cost gives a newline, "cost: " and
        // the formatted number.
        return value == 0 ? "" : "\n" + name + ": " + AppUtils.formatNumber(value);
    }

    /** A line of a game card with its own buttons. */
    private LinearLayout row(CharSequence text) {
        // The text has width 0 and weight 1, so it fills whatever space the buttons added after it
        // leave.
        LinearLayout row = new LinearLayout(activity);
        text(row, text).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        content.addView(row);
        return row;
    }

    /**
     * Every card path ends here or in buttons, after all of its views are added.
     */
    private void open() {
        layer.openLayer(true);
    }

    /** A card with one OK button (secondary action) and an optional picture. */
    private void message(CharSequence title, CharSequence text, String picUrl) {
        // OK is action 1, so the listener's secondary action receives it.
        begin(title, text, true);
        if (picUrl != null) {
            picture(picUrl);
        }
        button(content, StringIds.ok, 1);
        open();
    }

    private TextView text(ViewGroup parent, CharSequence text) {
        TextView view = new TextView(activity);
        view.setText(text);
        parent.addView(view);
        return view;
    }

    /**
     * The variation is OR'd into TYPE_CLASS_TEXT, so 0 gives plain text. A null value leaves the
     * field empty.
     */
    private EditText field(int hint, String value, int variation) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        content.addView(field);
        return field;
    }

    private ImageView picture(String url) {
        ImageView view = new ImageView(activity);
        // A fixed 160 by 160 pixel view; the image loads into it afterwards.
        content.addView(view, new LinearLayout.LayoutParams(160, 160));
        ImageDisplay.getInstance().displayWithFade(url, view);
        return view;
    }

    private ListView list(ListAdapter adapter) {
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Height 0 with weight 1 gives the list the space the other views leave.
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        return list;
    }

    /**
     * The action is passed to click only when the button is pressed, so whichever listener is set
     * at that moment receives it.
     */
    private Button button(ViewGroup parent, int label, final int action) {
        return button(parent, label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(action);
            }
        });
    }

    private Button button(ViewGroup parent, int label, View.OnClickListener onClick) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(onClick);
        parent.addView(button);
        return button;
    }

    /**
     * Actions 0, 1, 2 and 9 go to the DialogListener, and 3 closes the panel. Actions 4 to 8 go to
     * the dashboard callbacks, except 5, which removes the pending box. Any other number does
     * nothing.
     */
    private void click(int action) {
        switch (action) {
            case 0:
                listener.onPrimaryAction();
                break;
            case 1:
                listener.onSecondaryAction();
                break;
            case 2:
                listener.onDismiss();
                break;
            case 3:
                hide();
                break;
            case 4:
                dashboard.deleteAccount();
                break;
            case 5:
                pending.clear();
                break;
            case 6:
                // Register first signals the request, then passes the email, password and name
                // read from the sync card.
                dashboard.onRegisterAccountRequested();
                dashboard.onEmailSync(emailField.getText().toString(), passwordField.getText().toString(), nameField.getText().toString());
                break;
            case 7:
                dashboard.onFacebookSyncRequested();
                break;
            case 8:
                dashboard.closeDialog();
                break;
            case 9:
                listener.onNeutralAction();
                break;
        }
    }
}
