// Stand-in for Amazon IAP's UserData.
package com.amazon.device.iap.model;

public class UserData {
    public String getUserId() {
        // Empty here; Amazon's gives the user's id.
        return "";
    }
}
