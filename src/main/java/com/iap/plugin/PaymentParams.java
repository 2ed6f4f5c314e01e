/*
 * Checks and serialises the product fields sent to the payment activity as JSON. productName and
 * gameUserId are Base64-encoded, and toJson omits any optional field that is null. Construction
 * throws PluginException when appId or productId is null or empty, so every instance has both.
 */
package com.iap.plugin;

import com.iap.crypto.Base64Util;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentParams {
    private final boolean debugMode;
    private final String appId;
    private final String productId;
    private final String productName;
    private final String tid;
    private final String bpInfo;
    private final String gameUserId;
    private final boolean promotionApplicable;
    /**
     * The same version value that IapPlugin requires in iap:api_version.
     */
    private final String apiVersion = "4";
    private final String sdkVersion = "16.04.00";

    public PaymentParams(final boolean debugMode, final String appId, final String productId,
                         final String productName, final String tid, final String bpInfo,
                         final String gameUserId, final boolean promotionApplicable) throws PluginException {
        this.debugMode = debugMode;
        this.appId = appId;
        this.productId = productId;
        this.productName = encodeBase64(productName);
        // tid and bpInfo are kept as given, so an empty string for them still appears in the JSON,
        // unlike productName.
        this.tid = tid;
        this.bpInfo = bpInfo;
        this.gameUserId = encodeBase64(gameUserId);
        this.promotionApplicable = promotionApplicable;
        if (this.isValid() == false) {
            throw new PluginException();
        }
    }

    // Null and empty values are both mapped to null so they are left out of the JSON.
    private static String encodeBase64(String str) {
        if (str != null && str.length() >= 1) {
            // The bytes come from the platform default charset before encoding.
            return Base64Util.encodeToString(str.getBytes(), false);
        }
        return null;
    }

    private boolean isValid() {
        return this.appId != null && this.appId.length() > 0
                && this.productId != null && this.productId.length() > 0;
    }

    public String toJson() throws PluginException {
        final JSONObject json = new JSONObject();
        try {
            json.put("appid", this.appId);
            json.put("product_id", this.productId);
            if (this.productName != null) {
                json.put("product_name", this.productName);
            }
            if (this.tid != null) {
                json.put("tid", this.tid);
            }
            if (this.bpInfo != null) {
                json.put("bp_info", this.bpInfo);
            }
            json.put("api_version", this.apiVersion);
            json.put("plugin_version", this.sdkVersion);
            json.put("debug_mode", this.debugMode);
            if (this.gameUserId != null) {
                json.put("game_user_id", this.gameUserId);
                // promotion_applicable is sent only alongside a game user id; without one, the
                // flag is dropped.
                json.put("promotion_applicable", this.promotionApplicable);
            }
            return json.toString();
        } catch (JSONException e) {
            // A JSON error becomes PluginException, which startPayment reports as -5000.
            throw new PluginException();
        }
    }
}
