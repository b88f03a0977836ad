package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play billing service (not served by a registry), which
 * cc.alnerex.receiver.IabHelper asks. It answers unpaid: no Play Store is there, nothing is sold
 * or owned, and a purchase flow ends without payment. Only a test's own call (setAvailable,
 * addProduct, addOwned) sets it otherwise.
 */
public final class PlayBilling {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_NOT_OWNED = 8;

    private static boolean available;
    private static final Map<String, String> prices = new LinkedHashMap<>();
    /** purchase token → {sku, token, signed data, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private PlayBilling() {
    }

    public static synchronized int isBillingSupported(String packageName) {
        return available ? OK : BILLING_UNAVAILABLE;
    }

    /** The prices of the given products that the store sells. */
    public static synchronized Map<String, String> getSkuDetails(String packageName, List<String> skus) {
        Map<String, String> found = new LinkedHashMap<>();
        for (String sku : skus) {
            if (available && prices.containsKey(sku)) found.put(sku, prices.get(sku));
        }
        return found;
    }

    /** Owned purchases, each {sku, token, signed data, signature}. */
    public static synchronized List<String[]> getPurchases(String packageName) {
        return available ? new ArrayList<>(owned.values()) : new ArrayList<String[]>();
    }

    /** Runs the buy flow for one product; no payment is taken, so it ends as cancelled. */
    public static synchronized int buy(String packageName, String sku, String payload) {
        if (!available) return BILLING_UNAVAILABLE;
        if (!prices.containsKey(sku)) return ITEM_UNAVAILABLE;
        return USER_CANCELED;
    }

    public static synchronized int consume(String packageName, String token) {
        return available && owned.remove(token) != null ? OK : ITEM_NOT_OWNED;
    }

    // For tests only.
    public static synchronized void setAvailable(boolean on) {
        available = on;
        if (!on) {
            prices.clear();
            owned.clear();
        }
    }

    public static synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    public static synchronized void addOwned(String sku, String token, String signedData, String signature) {
        owned.put(token, new String[] {sku, token, signedData, signature});
    }
}
