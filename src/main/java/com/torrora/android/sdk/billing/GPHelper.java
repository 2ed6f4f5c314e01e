/*
 * Wraps one BillingHelper behind a single process-wide instance and turns its asynchronous results
 * into calls on one PayListener. The expected order is setListener, then init with an activity,
 * which starts setup, then queryInventory or launchPurchase, then a consume call; purchase results
 * arrive only if the activity forwards onActivityResult here. The helper, the listener and the
 * last queried goods id are shared by all callbacks, and each callback skips reporting when no
 * listener is set.
 */
package com.torrora.android.sdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torrora.android.sdk.billing.util.BillingHelper;
import com.torrora.android.sdk.billing.util.BillingHelper.ConsumeListener;
import com.torrora.android.sdk.billing.util.BillingHelper.InventoryListener;
import com.torrora.android.sdk.billing.util.BillingHelper.PurchaseListener;
import com.torrora.android.sdk.billing.util.BillingResult;
import com.torrora.android.sdk.billing.util.Inventory;
import com.torrora.android.sdk.billing.util.Purchase;

public class GPHelper {
    /**
     * Receives every outcome; while null, results are only logged.
     */
    private PayListener listener = null;
    /**
     * Null until init and again after dispose; the callbacks check it so that results arriving
     * after dispose are dropped.
     */
    private BillingHelper helper = null;

    /**
     * Read when the inventory query finishes, not when it starts, so a second query started before
     * the first returns changes which id the first one reports.
     */
    private String goodsId = "";

    /**
     * The instance is created when SingletonHolder is first loaded, on the first call here, and
     * class initialization makes that creation happen once even across threads.
     */
    public static GPHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any earlier helper with a new one; prepare runs before startSetup, and the setup
     * outcome goes to onSetupSuccess or to onSetupFailed with the result message.
     */
    public void init(Activity activity) {
        helper = new BillingHelper(activity, "");
        helper.prepare();
        helper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    helper.log("Overseas.GPHelper", "Setup successful.");
                    if (listener != null) {
                        listener.onSetupSuccess();
                    }
                } else {
                    helper.log("Overseas.GPHelper", "Setup failed.");
                    if (listener != null) {
                        listener.onSetupFailed(result.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Stores the id first, because inventoryListener uses it to pick which purchase to report.
     */
    public void queryInventory(String goodsId) {
        helper.log("Overseas.GPHelper", "Querying inventory.");
        helper.log("Overseas.GPHelper", "goodsId is : " + goodsId);

        this.goodsId = goodsId;
        helper.queryInventoryAsync(inventoryListener);
    }

    public void launchPurchase(Activity activity, String sku, String extraData) {
        helper.log("Overseas.GPHelper", "launch purchase.");
        if (helper == null) {
            return;
        }

        // Request code 10001 travels with the purchase flow; the result reaches purchaseListener
        // only through onActivityResult below.
        helper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, extraData);
    }

    /**
     * Same consumption as consumeHistoryAsync; only the listener differs, so success or failure is
     * reported as a current consumption.
     */
    public void consumeCurrentAsync(Purchase purchase) {
        helper.log("Overseas.GPHelper", "consumeCurrentAsync");
        helper.consumeAsync(purchase, this.consumeListener);
    }

    public void consumeHistoryAsync(Purchase purchase) {
        helper.log("Overseas.GPHelper", "consumeHistoryAsync");
        helper.consumeAsync(purchase, this.consumeHistoryListener);
    }

    /**
     * Safe to call twice; after it, init is needed again before any other call.
     */
    public void dispose() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    /**
     * Ignored before init and after dispose.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper != null) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A failed query goes to onQueryFailed with its message; otherwise the purchase for the stored
     * goods id decides between onInventoryFound and onInventoryEmpty.
     */
    InventoryListener inventoryListener = new InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            helper.log("Overseas.GPHelper", "Query inventory finished.");

            if (helper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                helper.log("Overseas.GPHelper", "Query inventory was failed:" + result.getMessage());
                if (listener != null) {
                    listener.onQueryFailed(result.getMessage());
                }
                return;
            }

            helper.log("Overseas.GPHelper", "Query inventory was successful.");
            helper.log("Overseas.GPHelper", "queryGoodsId is : " + GPHelper.this.goodsId);

            // For example, after queryInventory("x"), an owned purchase for "x" is passed to
            // onInventoryFound; if none is owned, onInventoryEmpty is called.
            Purchase premiumPurchase = inventory.getPurchase(GPHelper.this.goodsId);
            if (premiumPurchase != null) {
                helper.log("Overseas.GPHelper", "We have inventory.");
                if (listener != null) {
                    listener.onInventoryFound(premiumPurchase);
                }
            } else {
                helper.log("Overseas.GPHelper", "We don't have inventory.");
                if (listener != null) {
                    listener.onInventoryEmpty();
                }
            }
        }
    };

    PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            helper.log("Overseas.GPHelper", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (helper == null) {
                return;
            }

            // Failures are reported only when a listener is set, and either way success handling
            // below is skipped.
            if (result.isFailure()) {
                if (listener != null) {
                    // A user cancellation is kept apart from other purchase errors.
                    if (result.getResponse() == BillingHelper.USER_CANCELLED) {
                        listener.onPurchaseCancelled();
                    } else {
                        helper.log("Overseas.GPHelper", "Error purchasing: " + result.getMessage());
                        listener.onPurchaseFailed(result.getMessage());
                    }
                }
                return;
            }

            helper.log("Overseas.GPHelper", "Purchase successful.");

            if (listener != null) {
                listener.onPurchaseSuccess(purchase);
            }
        }
    };

    /**
     * Result handler for consumeHistoryAsync: success goes to onConsumeHistorySuccess, failure to
     * onConsumeHistoryFailed with the message.
     */
    ConsumeListener consumeHistoryListener = new ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            helper.log("Overseas.GPHelper", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (helper == null) {
                return;
            }

            if (result.isSuccess()) {
                helper.log("Overseas.GPHelper", "Consumption successful. Provisioning.");
                // Returning here also skips the closing log line below.
                if (listener == null) {
                    return;
                }
                listener.onConsumeHistorySuccess();
            } else {
                helper.log("Overseas.GPHelper", "Error while consuming: " + result.getMessage());
                if (listener == null) {
                    return;
                }
                listener.onConsumeHistoryFailed(result.getMessage());
            }

            helper.log("Overseas.GPHelper", "End consumption flow.");
        }
    };

    /**
     * Result handler for consumeCurrentAsync, mirroring consumeHistoryListener but calling the
     * current-consumption callbacks.
     */
    ConsumeListener consumeListener = new ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            helper.log("Overseas.GPHelper", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (helper == null) {
                return;
            }

            if (result.isSuccess()) {
                helper.log("Overseas.GPHelper", "Consumption successful. Provisioning.");
                if (listener == null) {
                    return;
                }
                listener.onConsumeCurrentSuccess();
            } else {
                Log.d("Overseas.GPHelper", "Error while consuming: " + result.getMessage());
                // As in the success branch, a missing listener ends the handler before the closing
                // log line.
                if (listener == null) {
                    return;
                }
                listener.onConsumeCurrentFailed(result.getMessage());
            }

            helper.log("Overseas.GPHelper", "End consumption flow.");
        }
    };

    /**
     * Holder class that defers creating the instance until getInstance first touches it.
     */
    private static class SingletonHolder {
        private static final GPHelper INSTANCE = new GPHelper();
    }
}
