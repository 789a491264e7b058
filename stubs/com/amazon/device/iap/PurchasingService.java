// Stand-in for Amazon IAP's PurchasingService: lists the asked-for products, fails every purchase unless a test calls completeNextPurchase.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static PurchasingListener listener;
    private static boolean completeNext;

    /** Test hook: the next purchase succeeds. */
    public static void completeNextPurchase() {
        completeNext = true;
    }

    public static void registerListener(Context context, PurchasingListener l) {
        listener = l;
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            products.put(sku, new Product(sku));
        }
        // Calls back synchronously, whereas Amazon IAP delivers responses asynchronously.
        if (listener != null) {
            listener.onProductDataResponse(new ProductDataResponse(products));
        }
    }

    public static void purchase(String sku) {
        PurchaseResponse.RequestStatus status = completeNext ? PurchaseResponse.RequestStatus.SUCCESSFUL
                : PurchaseResponse.RequestStatus.FAILED;
        completeNext = false;
        if (listener != null) {
            listener.onPurchaseResponse(new PurchaseResponse(status, new Receipt(sku)));
        }
    }

    /**
     * Empty here; Amazon IAP reports the receipt's fulfillment to Amazon.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
