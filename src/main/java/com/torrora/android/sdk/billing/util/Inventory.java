package com.torrora.android.sdk.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
}
