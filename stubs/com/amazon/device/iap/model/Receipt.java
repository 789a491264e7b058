// Stand-in for Amazon IAP's Receipt.
package com.amazon.device.iap.model;

public class Receipt {
    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        // Built from the SKU here, while Amazon IAP issues its own receipt id.
        return "receipt-" + sku;
    }
}
