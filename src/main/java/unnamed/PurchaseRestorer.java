/*
 * Connects a billing client, then asks for in-app products and subscriptions in turn. It collects
 * the products of purchases in the purchased state and hands them to the callback. A failed setup,
 * a failed query or a service disconnect is reported through onError instead.
 */
package unnamed;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores the purchases of the user's store account: asks the billing service what the account owns and
 * hands the products back. The entitlements themselves are read from the store (PremiumUtils).
 */
public class PurchaseRestorer {

    public interface Callback {
        void onRestored(List<String> products);

        void onError(Exception e);
    }

    public static void restore(Context context, String userEmail, Callback callback) {
        BillingClient client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> { })
                .enablePendingPurchases()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != 0) {
                    callback.onError(new IllegalStateException("billing setup error " + result.getResponseCode()));
                    return;
                }
                ArrayList<String> products = new ArrayList<>();
                // A failed query for either type drops the products gathered so far, so onRestored
                // gets products from both types or none.
                for (String type : new String[]{"inapp", "subs"}) {
                    Purchase.PurchasesResult purchases = client.queryPurchases(type);
                    if (purchases.getResponseCode() != 0) {
                        client.endConnection();
                        callback.onError(new IllegalStateException("purchases query error " + purchases.getResponseCode()));
                        return;
                    }
                    for (Purchase purchase : purchases.getPurchasesList()) {
                        // State 1 is Purchase.PurchaseState.PURCHASED; pending purchases are left
                        // out.
                        if (purchase.getPurchaseState() == 1) {
                            products.addAll(purchase.getSkus());
                        }
                    }
                }
                // The connection ends before onRestored is called, so the client is released
                // whatever the callback does.
                client.endConnection();
                callback.onRestored(products);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is not retried; the disconnect only reaches the caller as an
                // error.
                callback.onError(new IllegalStateException("billing service disconnected"));
            }
        });
    }
}
