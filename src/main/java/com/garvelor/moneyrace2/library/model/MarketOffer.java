package com.garvelor.moneyrace2.library.model;

/**
 * A market offer row as AppUtils.buildOfferItem builds it: formatted cost, down payment and cash flow.
 */
public class MarketOffer {
    public String id, name, cost, downpayment, cashflow, message;

    /**
     * id and message stay null until set; the constructor takes strings that are already
     * formatted.
     */
    public MarketOffer(String name, String cost, String downpayment, String cashflow) {
        this.name = name;
        this.cost = cost;
        this.downpayment = downpayment;
        this.cashflow = cashflow;
    }

    public void setId(String id) {
        this.id = id;
    }
}
