// Stand-in for Amazon IAP's Product: an item at 0.99.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Fixed here; Amazon returns the catalog price.
     */
    public String getPrice() {
        return "$0.99";
    }
}
