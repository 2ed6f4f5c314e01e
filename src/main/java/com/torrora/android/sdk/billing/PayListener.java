/*
 * Callbacks for each stage of a Google Play payment: setup, inventory query, purchase, and
 * consuming an earlier owned purchase or the new one. Failures carry a message, and a purchase can
 * also be cancelled.
 */
package com.torrora.android.sdk.billing;

import com.torrora.android.sdk.billing.util.Purchase;

/**
 * What GPHelper reports of each step of a Google Play payment.
 */
public interface PayListener {
    void onSetupSuccess();

    void onSetupFailed(String message);

    void onQueryFailed(String message);

    void onInventoryFound(Purchase purchase);

    void onInventoryEmpty();

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseCancelled();

    void onPurchaseFailed(String message);

    void onConsumeHistorySuccess();

    void onConsumeHistoryFailed(String message);

    void onConsumeCurrentSuccess();

    void onConsumeCurrentFailed(String message);
}
