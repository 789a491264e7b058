// Stand-in for Google Play Billing's ConsumeParams.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    /**
     * Play Billing's build requires a purchase token, but this one checks nothing.
     */
    public ConsumeParams build() {
        return this;
    }
}
