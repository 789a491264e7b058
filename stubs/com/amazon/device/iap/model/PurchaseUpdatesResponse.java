// Stand-in for Amazon IAP's PurchaseUpdatesResponse (the stand-in service never sends one).
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED
    }

    public RequestStatus getRequestStatus() {
        // Always SUCCESSFUL here; Amazon's reports the real outcome.
        return RequestStatus.SUCCESSFUL;
    }
}
