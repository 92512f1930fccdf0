package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service (the store can't be reached here). It holds the purchases
 * of this user: none, so every entitlement check answers unpaid. Only a test's own call adds a purchase.
 * Every product the app asks for is on sale at one list price; a purchase flow only records what was asked.
 */
public class PlayStore {
    private static final Map<String, Long> purchases = new HashMap<>();
    public static final String LIST_PRICE = "$1.99";
    private static String lastPurchaseFlowSku;

    /** The purchase time of a product, or null when it isn't bought. */
    public static synchronized Long getPurchaseTime(String sku) {
        return purchases.get(sku);
    }

    public static synchronized Set<String> getPurchasedSkus() {
        return new java.util.HashSet<>(purchases.keySet());
    }

    /** A purchase flow was started for the product: the user pays nothing here. */
    public static synchronized void startPurchaseFlow(String sku) {
        lastPurchaseFlowSku = sku;
    }

    /** For tests only: the product of the last purchase flow, or null. */
    public static synchronized String getLastPurchaseFlowSku() {
        return lastPurchaseFlowSku;
    }

    /** For tests only. */
    public static synchronized void addPurchase(String sku, long time) {
        purchases.put(sku, time);
    }

    /** For tests only. */
    public static synchronized void clear() {
        purchases.clear();
        lastPurchaseFlowSku = null;
    }
}
