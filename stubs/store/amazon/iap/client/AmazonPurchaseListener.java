// Stand-in for the renamed Amazon IAP client's listener: Amazon IAP's PurchasingListener.
package store.amazon.iap.client;

import com.amazon.device.iap.PurchasingListener;

public interface AmazonPurchaseListener extends PurchasingListener {
}
