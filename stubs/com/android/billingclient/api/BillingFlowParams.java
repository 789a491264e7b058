// Stand-in for Google Play Billing's BillingFlowParams: keeps the product to buy.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    ProductDetails details;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> list) {
        details = list.get(0).details;
        return this;
    }

    /**
     * Unlike Play Billing, build checks nothing and returns this same object.
     */
    public BillingFlowParams build() {
        return this;
    }

    public static class ProductDetailsParams {
        ProductDetails details;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails details) {
            this.details = details;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
