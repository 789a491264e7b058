// Stand-in for Google Play Billing's Purchase: made only by a purchase a test completes.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public String getOrderId() {
        return "order-" + productId;
    }

    /**
     * Always empty here; Play Billing signs the original JSON.
     */
    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + productId + "\"}";
    }
}
