/*
 * Routes in-app purchases to Google Play Billing or the Amazon store, with the store picked once
 * in the constructor from the package name. queryProducts fills the static productDetails cache,
 * and purchase and PurchaseRecord later read it by product id, so details should be queried before
 * an item is bought or recorded. purchase and consume each wrap both store paths in a
 * BillingAction and pass it to runForMode, which runs only the current mode's branch. Purchase
 * results are not returned from these methods; they reach the listeners given to the constructor.
 */
package com.garvelor.moneyrace2.library.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.UserStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {
    /**
     * PurchaseRecord is an inner class that reads this manager's activity, so records are built
     * through this factory on a manager instance.
     */
    public PurchaseRecord createRecord(String itemKey, Purchase purchase) {
        return new PurchaseRecord(itemKey, purchase);
    }

    public static Map<String, Product> products;

    /**
     * Shared cache of Google product details keyed by product id, filled by queryProducts and
     * never cleared here; because it is static, every manager instance sees the same entries.
     */
    public static Map<String, ProductDetails> productDetails = new HashMap<>();

    int billingMode = 1;
    Activity activity;
    private BillingClient billingClient;

    public BillingManager(Activity activity, PurchasingListener amazonListener, PurchasesUpdatedListener purchasesListener) {
        this.activity = activity;

        // The Google client is built and connected in both modes; purchasesListener receives its
        // purchase updates.
        this.billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build();

        // Setup results and disconnection are only logged; nothing here retries the connection or
        // holds back calls made before setup finishes.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                   AppUtils.logDebug("BILLING CLIENT ready");
                } else {
                    AppUtils.logDebug("BILLING CLIENT failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtils.logDebug("BILLING CLIENT disconnected");
            }
        });

        this.billingMode = BillingManager.detectMode(this.activity);
        // The Amazon listener is registered only in mode 2 and only when one is given.
        if (this.billingMode == 2 && amazonListener != null) {
            PurchasingService.registerListener(activity.getApplicationContext(), amazonListener);
        }
    }

    public void queryProducts(ArrayList<String> skus, ProductDetailsResponseListener queryProductListener) {

        List<QueryProductDetailsParams.Product> skuParams = new ArrayList<>();

        for (String sku : skus) {

            skuParams.add(
                    QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        final QueryProductDetailsParams params = QueryProductDetailsParams
                .newBuilder()
                .setProductList(skuParams).build();

        // Every returned detail is cached before the result and list are forwarded unchanged, so
        // the caller's listener can already find them by id; ids missing from the response stay
        // uncached.
        this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {

                for (int i = 0; i < list.size(); i++) {
                    ProductDetails pd = list.get(i);
                    BillingManager.productDetails.put(pd.getProductId(), pd);
                }

                queryProductListener.onProductDetailsResponse(billingResult, list);
            }
        });
    }

    /**
     * Store-neutral pair of product id and display price, built from either Google ProductDetails
     * or an Amazon Product.
     */
    public static class ProductSummary {
        public String productId;
        public String formattedPrice;

        public ProductSummary(ProductDetails det) {
            this.productId = det.getProductId();
            // Expects details that carry a one-time purchase offer, as the INAPP products queried
            // above do.
            this.formattedPrice = det.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }

        public ProductSummary(Product prod) {
            this.productId = prod.getSku();
            this.formattedPrice = prod.getPrice();
        }
    }

    /**
     * Starts buying the item whose name serves as its store product id; the outcome arrives
     * through the listener of the active store.
     */
    public void purchase(UserStore u, ItemInfo i) {

        final ItemInfo item = i;

        this.runForMode(new BillingAction() {
            @Override
            public void launch() {

                // Reads the cache filled by queryProducts, so the item's details must have been
                // queried first for the flow to carry a product.
                ProductDetails productDetails = BillingManager.productDetails.get(item.getName());

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Arrays.asList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                BillingResult r = billingClient.launchBillingFlow(activity, billingFlowParams);
                // Code 0 is BillingResponseCode.OK; any other launch result is only logged, and
                // the caller is not told.
                if(r.getResponseCode() != 0){
                    AppUtils.logDebug("GCP LAUNCH BILLING FLOW FAILED: Response Code: " + r.getResponseCode() + " Debug Message: " + r.getDebugMessage());
                }
            }

            @Override
            public void fulfill() {
                PurchasingService.purchase(item.getName());
            }
        });
    }

    /**
     * The Google path reads only purchase and onConsumed, and the Amazon path reads only
     * receiptId, so callers need to pass only what their store uses.
     */
    public void consume(Purchase purchase, ConsumeResponseListener onConsumed, String receiptId) {

        final Purchase p = purchase;
        final ConsumeResponseListener listener = onConsumed;
        final String rid = receiptId;

        this.runForMode(new BillingAction() {
            @Override
            public void launch() {

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();

                billingClient.consumeAsync(consumeParams, listener);
            }

            @Override
            public void fulfill() {
                PurchasingService.notifyFulfillment(rid, FulfillmentResult.FULFILLED);
            }
        });
    }

    public class PurchaseRecord {
        public ItemInfo item;
        public String purchaseToken;
        public String signature;
        public String orderId;
        public String originalJson;
        public Double priceMicros;
        public String priceText;
        public String label;


        public PurchaseRecord(String itemKey, Purchase p) {
            this.item = ItemInfo.resolve(itemKey, activity);
            // The price starts from the catalog float with "default" text and is replaced only
            // when details for itemKey are cached: for spins_package that gives about 0.99 without
            // cached details, and the store's micros amount, 990000 for a 0.99 price, with them.
            this.priceMicros = (double)this.item.price;
            this.priceText = "default";
            // The cache is keyed by product id, so itemKey must match the store id for store
            // prices to be used.
            ProductDetails det = BillingManager.productDetails.get(itemKey);

            if(det != null){
                this.priceMicros = (double)det.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                this.priceText = det.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }

            this.label = "";
            this.orderId = p.getOrderId();
            this.purchaseToken = p.getPurchaseToken();
            this.signature = p.getSignature();
            this.originalJson = p.getOriginalJson();
        }
    }

    /**
     * Returns 2, the Amazon mode, when the package name contains the given substring, and 1 for
     * any other package.
     */
    public static int detectMode(Context c) {

        String packageName = c.getPackageName();
        if (packageName.contains("com.moneyracestudios.moneyrace2.amazon")) {
            return 2;
        }
        return 1;
    }

    // mode 1 uses Google Play billing, mode 2 the Amazon store
    private void runForMode(BillingAction action) {

        // A mode other than 1 or 2 runs neither action.
        switch (this.billingMode) {
            case 1:
                action.launch();
                return;
            case 2:
                action.fulfill();
        }
    }

    /**
     * Pairs the Google Play step (launch) with the Amazon step (fulfill) of one billing operation;
     * runForMode calls at most one of them.
     */
    public interface BillingAction {
        public void launch();

        public void fulfill();
    }
}
