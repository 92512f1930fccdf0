// Stand-in for Google Play Billing (com.android.billingclient:billing is not served here): only the members
// the app calls. The Play Store can't be reached: the connection succeeds, the user owns nothing, no product
// can be bought (unpaid). Purchases granted by a test go through com.android.vending.billing.PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResult.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /** The user owns nothing. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(ready ? BillingResult.OK : BillingResult.SERVICE_DISCONNECTED),
                new ArrayList<>());
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResult.FEATURE_NOT_SUPPORTED);
    }

    /** No product is on sale: the list is empty. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResult.OK), new ArrayList<>());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResult.ITEM_NOT_OWNED));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResult.ITEM_UNAVAILABLE);
    }
}
