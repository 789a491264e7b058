// Stand-in for Google Play Billing's BillingClient: connects, lists the asked-for products, sells nothing unless a test calls completeNextPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static boolean completeNext;
    private PurchasesUpdatedListener listener;

    /** Test hook: the next launchBillingFlow completes its purchase. */
    public static void completeNextPurchase() {
        completeNext = true;
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener l) {
        // Reports OK at once, while Play Billing connects to its service asynchronously.
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        // Play Billing omits unknown ids, but here every id gets details.
        for (String id : params.productIds) {
            list.add(new ProductDetails(id));
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * Calls the listener before returning and shows no purchase screen, unlike Play Billing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (completeNext) {
            completeNext = false;
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(new Purchase(params.details.getProductId())));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        l.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }
}
