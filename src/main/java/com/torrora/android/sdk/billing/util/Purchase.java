/*
 * Parses a Google Play purchase's JSON once, in the constructor. It keeps the raw text and the
 * signature, and takes productId as the sku along with the purchase token. A missing field or
 * malformed JSON throws JSONException, so no partly built Purchase exists.
 */
package com.torrora.android.sdk.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: its JSON, as Google Play signed it, and the signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        // Inventory keys its map on this value, and consumeAsync sends the token to Google Play.
        this.sku = json.getString("productId");
        this.token = json.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
