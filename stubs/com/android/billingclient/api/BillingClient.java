// Stand-in for Google Play Billing (com.android.billingclient:billing is not served here): only the members
// the app calls. The Play Store can't be reached: the connection succeeds, each product asked for is listed at
// PlayStore's list price, the user owns nothing and a purchase flow ends unpaid (cancelled). Purchases granted
// by a test go through com.android.vending.billing.PlayStore; the store's signature is not made here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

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

    /** What PlayStore holds for this user (nothing, unless a test added a purchase), as in-app products. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        ArrayList<Purchase> list = new ArrayList<>();
        if (ready && "inapp".equals(skuType)) {
            for (String sku : PlayStore.getPurchasedSkus()) {
                list.add(purchaseOf(sku));
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(ready ? BillingResult.OK : BillingResult.SERVICE_DISCONNECTED), list);
    }

    private static Purchase purchaseOf(String sku) {
        try {
            JSONObject json = new JSONObject().put("productId", sku).put("purchaseTime", PlayStore.getPurchaseTime(sku))
                    .put("purchaseState", 0).put("purchaseToken", sku + "." + PlayStore.getPurchaseTime(sku));
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult("subscriptions".equals(feature) ? BillingResult.OK : BillingResult.FEATURE_NOT_SUPPORTED);
    }

    /** Each product asked for is on sale at the list price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        ArrayList<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type)
                        .put("price", PlayStore.LIST_PRICE).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResult.OK), list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResult.ITEM_NOT_OWNED));
    }

    /**
     * The flow is recorded and ends later on the main thread: with the purchase when PlayStore holds it (a
     * test added it), else unpaid, as a cancelled flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        PlayStore.startPurchaseFlow(sku);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (PlayStore.getPurchaseTime(sku) != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResult.OK), Collections.singletonList(purchaseOf(sku)));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResult.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResult.OK);
    }
}
