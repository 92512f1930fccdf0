// Stand-in for Google Play Billing (see BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
