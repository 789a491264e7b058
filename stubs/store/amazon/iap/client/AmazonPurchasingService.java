// Stand-in for the renamed Amazon IAP client's service: Amazon IAP's PurchasingService.
package store.amazon.iap.client;

import com.amazon.device.iap.PurchasingService;

public class AmazonPurchasingService extends PurchasingService {
}
