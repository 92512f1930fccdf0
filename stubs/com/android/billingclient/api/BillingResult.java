// Stand-in for Google Play Billing (see BillingClient): the result code of a billing call.
package com.android.billingclient.api;

public class BillingResult {
    static final int SERVICE_DISCONNECTED = -1;
    static final int FEATURE_NOT_SUPPORTED = -2;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
