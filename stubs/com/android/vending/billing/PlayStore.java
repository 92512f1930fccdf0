package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service (the store can't be reached here). It holds the purchases
 * of this user: none, so every entitlement check answers unpaid. Only a test's own call adds a purchase.
 */
public class PlayStore {
    private static final Map<String, Long> purchases = new HashMap<>();

    /** The purchase time of a product, or null when it isn't bought. */
    public static synchronized Long getPurchaseTime(String sku) {
        return purchases.get(sku);
    }

    public static synchronized Set<String> getPurchasedSkus() {
        return new java.util.HashSet<>(purchases.keySet());
    }

    /** For tests only. */
    public static synchronized void addPurchase(String sku, long time) {
        purchases.put(sku, time);
    }

    /** For tests only. */
    public static synchronized void clear() {
        purchases.clear();
    }
}
