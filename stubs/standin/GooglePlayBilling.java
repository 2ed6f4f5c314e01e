/*
 * getBuyIntent holds the buy details in pendingBuy until a test calls finishPurchase, which turns
 * them into an owned purchase keyed by sku; getPurchases lists these, and consumePurchase removes
 * one by its token.
 */
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, a host that can't be had here. It keeps the user's
 * owned purchases. Its purchase screen answers unpaid, as a cancel, unless a test's own call to
 * setPays(true) has it pay.
 */
public class GooglePlayBilling extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean pays;
    private Bundle pendingBuy;

    public GooglePlayBilling(Context context) {
        this.context = context;
    }

    public void setPays(boolean pays) {
        this.pays = pays;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is supported here, whereas Google Play's version 3 also supports subs.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        pendingBuy = new Bundle();
        pendingBuy.putString("packageName", packageName);
        pendingBuy.putString("sku", sku);
        pendingBuy.putString("payload", payload);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * What the purchase screen gives back for the last buy intent: a signed purchase, now owned,
     * when it pays, and a cancel otherwise.
     */
    public synchronized Instrumentation.ActivityResult finishPurchase() throws Exception {
        Bundle buy = pendingBuy;
        pendingBuy = null;
        if (!pays || buy == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", buy.getString("packageName")).put("productId", buy.getString("sku"))
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buy.getString("payload"))
                .put("purchaseToken", UUID.randomUUID().toString()).toString();
        // A bare SHA-256 digest of the JSON, unlike Google Play's RSA signature, which is checked
        // with the app's public key.
        String signature = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        owned.put(buy.getString("sku"), new String[]{json, signature});
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            purchases.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
