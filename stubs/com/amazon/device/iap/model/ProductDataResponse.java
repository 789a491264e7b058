// Stand-in for Amazon IAP's ProductDataResponse.
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Lacks Amazon IAP's getRequestStatus method.
 */
public class ProductDataResponse {
    private final Map<String, Product> productData;

    public ProductDataResponse(Map<String, Product> productData) {
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
