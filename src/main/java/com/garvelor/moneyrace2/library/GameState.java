/*
 * Keeps the client's copy of one player's game, filled from a server JSON document by
 * updateFromJson. The "user" object goes to UserStore. The "gamestate" object sets the counters,
 * replaces the inventory with GameItems and refreshes pending event ids. Event ids move from
 * pendingEvents through markEventDone into finishedEvents, and updates skip them until
 * drainFinishedEvents hands them out once and empties that list. getIncomeSummary and
 * getCapitalSummary total the inventory by item type, and getBalance builds on the income summary.
 */
package com.garvelor.moneyrace2.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameState {
    public UserStore user;
    public Boolean isClient;
    public Boolean isAlive;
    public long availableMoney;
    public int children;
    public long creditScore;
    public long creditCardsDebt;
    public long creditCardsPayment;
    public int childExpenses;
    public int taxExpenses;
    public int salary;
    public int points;
    /**
     * Both hold JSON object text. reset sets them to "{}" so the readers below parse an empty
     * object and return defaults rather than failing.
     */
    private String professionJson;
    private String auxDetailsJson;
    public int level;
    public int actionsSent;
    /**
     * Replaced as a whole only when an update carries "inventory". The lookup methods scan it in
     * order and stop at the first match.
     */
    public ArrayList<GameItem> inventory = new ArrayList<GameItem>();
    public ArrayList<String> pendingEvents = new ArrayList<String>();
    /**
     * Holds event ids marked done locally. reset doesn't clear this list; only drainFinishedEvents
     * does.
     */
    public ArrayList<String> finishedEvents = new ArrayList<String>();

    private int continues;
    public Boolean isBankrupt;
    public Boolean isWinner;
    public long gameOverTime;

    public GameState() {
        reset();
    }
    /**
     * Every constructor calls this before any JSON is read, so fields missing from the first
     * document keep these values.
     */
    private void reset() {
        user = new UserStore();
        isClient = false;
        isAlive = false;
        availableMoney = 0;
        children = 0;
        creditScore = 0;
        creditCardsDebt = 0;
        creditCardsPayment = 0;
        childExpenses = 0;
        taxExpenses = 0;
        salary = 0;
        points = 0;
        professionJson = "{}";
        auxDetailsJson = "{}";
        level = 0;
        actionsSent = 0;
        continues = 0;

        inventory.clear();
        pendingEvents.clear();
        isBankrupt = false;
        isWinner = false;
        gameOverTime = 0;
    }


    /**
     * "user", "gamestate" and "passive_income" are required. A missing one throws, the single
     * catch below prints it, and everything applied before that point stays. The user is loaded
     * first, so it updates even when the game state is missing; updatedAt goes only to UserStore.
     * Optional keys change their field only when present.
     */
    public void updateFromJson(String json, long updatedAt) {
        try {
            JSONObject object = new JSONObject(json);
            user.loadFromJson(object.getJSONObject("user").toString(), updatedAt);
            if (object.has("is_the_client"))
                isClient = object.getBoolean("is_the_client");
            JSONObject gameState = object.getJSONObject("gamestate");
            // Read before any other game-state field, so a document without "passive_income"
            // leaves all of them unchanged.
            int passiveIncome = gameState.getInt("passive_income");
            if (gameState.has("is_alive"))
                isAlive = gameState.getBoolean("is_alive");
            if (gameState.has("available_money"))
                availableMoney = gameState.getLong("available_money");
            if (gameState.has("total_expenses")) {
                long totalExpenses = gameState.getLong("total_expenses");
            }
            if (gameState.has("total_income")) {
                long totalIncome = gameState.getLong("total_income");
            }
            if (gameState.has("children"))
                children = gameState.getInt("children");
            if (gameState.has("credit_score")) {
                // A fractional score is rounded to the nearest whole number: 712.5 becomes 713,
                // and 712.4 becomes 712.
                creditScore = Math.round(gameState.getDouble("credit_score"));
            }
            if (gameState.has("credit_cards_debt"))
                creditCardsDebt = gameState.getLong("credit_cards_debt");
            if (gameState.has("credit_cards_payment"))
                creditCardsPayment = gameState.getLong("credit_cards_payment");
            if (gameState.has("child_expenses"))
                childExpenses = gameState.getInt("child_expenses");
            if (gameState.has("tax_expenses"))
                taxExpenses = gameState.getInt("tax_expenses");
            if (gameState.has("salary"))
                salary = gameState.getInt("salary");
            if (gameState.has("points"))
                points = gameState.getInt("points");
            if (gameState.has("profession"))
                professionJson = gameState.getJSONObject("profession").toString();
            if (gameState.has("aux_details"))
                auxDetailsJson = gameState.getJSONObject("aux_details").toString();
            if (gameState.has("level"))
                level = gameState.getInt("level");
            if (gameState.has("actions_sent"))
                actionsSent = gameState.getInt("actions_sent");
            if (gameState.has("continues"))
                continues = gameState.getInt("continues");
            if (gameState.has("bankrupcy"))
                isBankrupt = gameState.getBoolean("bankrupcy");

            // game items
            if (gameState.has("inventory")) {
                // A present array, even an empty one, replaces the whole inventory. An element
                // that isn't an object throws and stops the loop, leaving the items read before
                // it.
                inventory.clear();
                JSONArray items = gameState.getJSONArray("inventory");
                for (int i = 0; i < items.length(); ++i) {
                    GameItem item = new GameItem(items.getJSONObject(i).toString());
                    inventory.add(item);
                }
            }

            // Ids already in finishedEvents are skipped, so an event marked done stays hidden
            // while the server still lists it, until drainFinishedEvents clears that list.
            if (gameState.has("pending_events")) {
                pendingEvents.clear();
                JSONArray events = gameState.getJSONArray("pending_events");
                for (int i = 0; i < events.length(); ++i) {
                    String event = events.getString(i);
                    // check if we have the event in the processed list, that is
                    // if it's ack'ed
                    if (!finishedEvents.contains(event))
                        pendingEvents.add(event);
                }
            }

            // game over state
            if (gameState.has("game_over_state")) {
                // isWinner and gameOverTime change only when their own keys are present.
                JSONObject status = gameState.getJSONObject("game_over_state");
                if (status.has("win")) {
                    isWinner = status.getBoolean("win");
                }
                if (status.has("time")) {
                    gameOverTime = status.getLong("time");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first type 1 item whose stock_id equals stockId, or null. getStockId gives ""
     * for a missing id, so passing "" matches the first such item.
     */
    public GameItem findDividendItem(String stockId) {
        GameItem r = null;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            if (item.type == 1) { // stock
                if (item.getStockId().equals(stockId)) {
                    r = item;
                    break;
                }
            }
        }

        return r;
    }

    /**
     * Same search as findDividendItem, but returns the quantity. A result of 0 means either no
     * match or a matching item with quantity 0.
     */
    public long getDividendQuantity(String stockId) {
        long q = 0;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            if (item.type == 1) { // stock
                if (item.getStockId().equals(stockId)) {
                    q = item.getQuantity();
                    break;
                }
            }
        }

        return q;
    }

    public Boolean hasPendingEvent(String event) {
        Boolean r = false;
        for (int i=0; i < pendingEvents.size(); ++i) {
            String tmp = pendingEvents.get(i);
            if (tmp.equals(event)) {
                r = true;
                break;
            }
        }

        return r;
    }
    /**
     * List.remove(Object) drops only the first equal id. The contains check keeps finishedEvents
     * free of duplicates, so marking an event twice is harmless.
     */
    public void markEventDone(String event) {
        if (pendingEvents.size() > 0)
            pendingEvents.remove(event);
        if (!finishedEvents.contains(event))
            finishedEvents.add(event);
    }

    public void loadJson(String json) {
        updateFromJson(json, 0);
    }

    /**
     * getIncomeSummary always puts both keys, so neither get returns null here.
     */
    public long getBalance() {
        Map<String, Long> income = getIncomeSummary();

        // A missing key would be null and throw.
        return AppUtils.subtract(income.get("total_income"), income.get("total_expenses"));
    }

    public int getContinues() {
        return continues;
    }
    /**
     * Returns the finished ids in the order they were marked and clears the list, so each is
     * handed out once. A later update that still lists them puts them back in pendingEvents.
     */
    public JSONArray drainFinishedEvents() {
        JSONArray res = new JSONArray();

        for (int i=0; i < finishedEvents.size(); ++i) {
            String event = finishedEvents.get(i);
            try {
                res.put(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finishedEvents.clear();

        return res;
    }
    public String getProfession() {
        return AppUtils.getLocalizedText(professionJson);
    }

    public String getProfilePicUrl() {
        return user.getProfilePicUrl();
    }

    /**
     * Walks the inventory once. Real estate (type 0) adds income only when rented, but always adds
     * its payment and credit. Stocks (type 1) add interests times quantity; a stock with interests
     * 3 and quantity 40 adds 120. Businesses (type 2) add payment and credit, and other types add
     * nothing. Salary joins rent and dividends in total income. Expenses add tax, card payment,
     * children, business and mortgage payments.
     */
    public Map<String, Long> getIncomeSummary() {
        Long rentalIncome = 0L;
        Long dividendIncome = 0L;
        Long businessPayments = 0L;
        Long mortgagePayments = 0L;
        Long totalBankCredits = 0L;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            switch (item.type) {
                case 0: // real estate
                    if (item.isRented())
                        rentalIncome += item.getIncome();
                    mortgagePayments += item.getPayment();
                    totalBankCredits += item.getCredit();
                    break;
                case 1: // stock
                    dividendIncome += item.getInterests() * item.getQuantity();
                    break;
                case 2: // business
                    businessPayments += item.getPayment();
                    totalBankCredits += item.getCredit();
                    break;
                default:
                    break;
            }
        }
        // passive income
        Long passiveIncome = rentalIncome + dividendIncome;

        // children expenses
        Long childrenExpenses = children * Long.valueOf(childExpenses);

        Long totalIncome = rentalIncome + dividendIncome + salary;
        Long totalExpenses = taxExpenses + creditCardsPayment + childrenExpenses + businessPayments + mortgagePayments;

        Map<String, Long> data = new HashMap<String, Long>();
        data.put("income_from_business", rentalIncome);
        data.put("income_from_dividends", dividendIncome);
        data.put("passive_income", passiveIncome);
        data.put("children_expenses", childrenExpenses);
        // Loan expenses are the business and mortgage payments together, the same two sums counted
        // in total_expenses.
        data.put("expenses_for_loans", businessPayments + mortgagePayments);
        data.put("total_income", totalIncome);
        data.put("total_expenses", totalExpenses);
        data.put("total_bank_credits", totalBankCredits);

        return data;

    }

    /**
     * Starts from card debt and card payment, then adds the credit and payment of real estate and
     * business items. Stocks and other types add nothing.
     */
    public Map<String, Long> getCapitalSummary() {
        long totalCapital = creditCardsDebt;
        long totalPayments = creditCardsPayment;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            switch (item.type) {
                case 0: // real estate
                case 2: // business
                    totalCapital += item.getCredit();
                    totalPayments += item.getPayment();
                    break;
                case 1: // stock
                default:
                    break;
            }
        }

        Map<String, Long> data = new HashMap<String, Long>();
        data.put("total_capital", totalCapital);
        data.put("total_payments", totalPayments);

        return data;
    }

    public long getValuation() {
        long v = 0;

        try {
            JSONObject details = new JSONObject(auxDetailsJson);
            if (details.has("valuation"))
                v = details.getLong("valuation");
        } catch (Exception e) {
            e.printStackTrace();
            v = 0;
        }

        return v;
    }

    /**
     * Reads "payment" from the object nested under "details" in aux details. A missing "details"
     * object throws and gives 0, as does a missing payment.
     */
    public int getPaymentAmount() {
        int a = 0;

        try {
            JSONObject details = new JSONObject(auxDetailsJson).getJSONObject("details");
            if (details.has("payment"))
                a = details.getInt("payment");
        } catch (Exception e) {
            e.printStackTrace();
            a = 0;
        }

        return a;
    }

    /**
     * Returns -1, meaning no type, when the key is missing or the JSON doesn't parse.
     */
    public int getType() {
        int t = -1;

        try {
            JSONObject details = new JSONObject(auxDetailsJson);
            if (details.has("type"))
                t = details.getInt("type");
        } catch (Exception e) {
            e.printStackTrace();
            t = -1;
        }

        return t;
    }

    /**
     * Goes through loadJson, which passes 0 as the update time.
     */
    public GameState(String json) {
        reset();
        loadJson(json);
    }

    /**
     * The catch sits outside the loop, so a bad entry ends reading and keeps the percentages read
     * before it.
     */
    public ArrayList<Integer> getRealestateDiscounts() {
        ArrayList<Integer> res = new ArrayList<Integer>();

        try {
            JSONObject details = new JSONObject(auxDetailsJson);
            if (details.has("realestate_discount_percents")) {
                JSONArray discounts = details.getJSONArray("realestate_discount_percents");
                for (int i = 0; i < discounts.length(); ++i)
                    res.add(discounts.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public int getStars() {
        int s = 0;

        try {
            JSONObject details = new JSONObject(auxDetailsJson);
            if (details.has("stars"))
                s = details.getInt("stars");
        } catch (Exception e) {
            e.printStackTrace();
            s = 0;
        }

        return s;
    }

    public GameState(String json, long tstamp) {
        reset();
        updateFromJson(json, tstamp);
    }

    /**
     * Items parsed without "_id" have "" as their id, so findItem("") returns the first of them.
     * No match gives null.
     */
    public GameItem findItem(String objectId) {
        GameItem r = null;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            if (item.getObjectId().equals(objectId)) {
                r = item;
                break;
            }
        }

        return r;
    }

    public Boolean hasItemOfType(int type) {
        Boolean r = false;

        for (int i=0; i < inventory.size(); ++i) {
            GameItem item = inventory.get(i);
            if (item.type == type) {
                r = true;
                break;
            }
        }

        return r;
    }

    /**
     * Reads the same nested "details" object as getPaymentAmount. Returns 0 when that object or
     * its "credit" key is missing.
     */
    public int getCreditLimit() {
        int l = 0;

        try {
            JSONObject details = new JSONObject(auxDetailsJson).getJSONObject("details");
            if (details.has("credit")) {
                l = details.getInt("credit");
            }
        } catch (Exception e) {
            e.printStackTrace();
            l = 0;
        }

        return l;
    }
}
