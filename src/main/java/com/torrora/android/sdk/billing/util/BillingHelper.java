/*
 * Wraps Google Play's billing service. startSetup binds to it and checks that billing is
 * supported; queryInventoryAsync, consumeAsync and launchPurchaseFlow then use the bound service,
 * and handleActivityResult turns the purchase screen's answer into a Purchase. prepare() has to
 * run before any of this, because run() submits to the worker it creates. Each failure becomes a
 * BillingResult code, and dispose() unbinds, stops the worker and makes post() drop all later
 * results.
 */
package com.torrora.android.sdk.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app purchases over Google Play's billing service (API version 3). The service's calls run on
 * a worker thread, except the buy intent, and every listener is called on the main thread.
 * Purchases are verified by the SDK server, so no public key is checked here.
 */
public class BillingHelper {
    /**
     * 0 and 3 are Google Play response codes; the negative codes are made here for failures that
     * did not come from Google Play's answer.
     */
    public static final int RESULT_OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int NOT_SET_UP = -1009;
    private static final int API_VERSION = 3;
    /**
     * Only managed in-app items are queried, bought and consumed.
     */
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until prepare(); run() uses it directly, so any service call made earlier throws.
     */
    private ExecutorService worker;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Set on each launch; handleActivityResult accepts a result only if its request code matches
     * and a listener is pending, so each launch is answered at most once.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;
    /**
     * Read by post() on the main thread; nothing resets it, so after dispose() every posted result
     * is dropped.
     */
    private boolean disposed;

    /**
     * Only the application context is kept, so the helper does not hold on to the caller's
     * activity; the key argument is not stored.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Starts the worker thread that the service's calls run on. */
    public void prepare() {
        worker = Executors.newSingleThreadExecutor();
    }

    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Turns the raw binder into the service's interface; the field stays set until the
                // service disconnects or dispose() runs.
                service = IInAppBillingService.Stub.asInterface(binder);
                run(new Call() {
                    @Override
                    public void run() throws Exception {
                        // A non-zero answer, such as 3, is passed through as the result's code
                        // with a generic message.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                        final BillingResult result = new BillingResult(response,
                                response == RESULT_OK ? "Setup successful." : "Billing is not supported.");
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSetupFinished(result);
                            }
                        });
                    }

                    @Override
                    public void fail(final BillingResult result) {
                        // run() already posts fail() to the main thread, so the listener is called
                        // directly here; the same holds for every fail() in this class.
                        listener.onSetupFinished(result);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService refuses, no connection callback will come, so the failure is posted
        // here. Clearing connection keeps dispose() from unbinding something that was never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable."));
                }
            });
        }
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        run(new Call() {
            @Override
            public void run() throws Exception {
                // The null continuation token asks for the first page of owned items.
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
                final int response = owned.getInt("RESPONSE_CODE");
                // On a non-zero response the listener still gets an empty, non-null inventory;
                // only failures that go through fail() pass null.
                final Inventory inventory = new Inventory();
                if (response == RESULT_OK) {
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The two lists are index-aligned, so purchase i goes with signature i; a
                    // purchase whose JSON does not parse throws, and run() reports the whole query
                    // as REMOTE_EXCEPTION.
                    for (int i = 0; i < purchases.size(); i++) {
                        inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(new BillingResult(response,
                                response == RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory."),
                                inventory);
                    }
                });
            }

            @Override
            public void fail(BillingResult result) {
                listener.onQueryInventoryFinished(result, null);
            }
        });
    }

    /**
     * Starts Google Play's purchase screen for result; handleActivityResult takes its answer. The
     * extra data travels as the purchase's developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) {
        // Unlike the async methods, this runs on the caller's thread and calls the listener
        // directly, not through post(), so its results still arrive after dispose().
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored only after Google Play has returned a buy intent, so a refused purchase
            // leaves no pending listener for handleActivityResult to match.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // If startIntentSenderForResult threw after the listener was stored, clearing it keeps
            // a later result with the same request code from being claimed.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Takes the purchase screen's answer; false when the result is not that screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener is called, so a listener that starts a new purchase keeps
        // its own pending listener.
        purchaseListener = null;
        // A missing intent or extra counts as 0 here. The next check still needs data, so
        // RESULT_OK with no data goes to the second branch and is reported as
        // UNKNOWN_PURCHASE_RESPONSE.
        int response = data == null ? RESULT_OK : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK && data != null) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // For example, RESULT_OK with response 7 is reported as code 7, and RESULT_OK with
            // response 0 but no data as -1006.
            listener.onPurchaseFinished(new BillingResult(response == RESULT_OK ? UNKNOWN_PURCHASE_RESPONSE : response,
                    "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        // True for every result this helper claimed, failures included, so the caller should not
        // handle it again.
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        run(new Call() {
            @Override
            public void run() throws Exception {
                // The purchase token tells Google Play what to consume; the SKU only appears in
                // the message.
                final int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, new BillingResult(response,
                                response == RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                        : "Error consuming sku " + purchase.getSku()));
                    }
                });
            }

            @Override
            public void fail(BillingResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() {
        // Set first, so results already queued on the main thread are dropped by post().
        disposed = true;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
        if (worker != null) {
            // Calls still in the queue run, find service null and fail with NOT_SET_UP, and post()
            // drops that failure.
            worker.shutdown();
        }
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** Calls the listener on the main thread, unless dispose() has run by then. */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Runs a call to the service on the worker; a failure reaches the listener on the main thread.
     */
    private void run(final Call call) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final BillingResult failure;
                // Checked on the worker when the call runs, not when it was submitted, so a call
                // queued before a disconnect fails with NOT_SET_UP.
                if (service == null) {
                    failure = new BillingResult(NOT_SET_UP, "Billing is not set up.");
                } else {
                    try {
                        call.run();
                        // On success the call has posted its own result, so only failures reach
                        // the post below.
                        return;
                    } catch (Exception e) {
                        // Any exception thrown inside the call, such as a remote error or a JSON
                        // or null error, becomes REMOTE_EXCEPTION.
                        failure = new BillingResult(REMOTE_EXCEPTION, "Billing service call failed: " + e);
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        call.fail(failure);
                    }
                });
            }
        });
    }

    /**
     * run() does the service work on the worker and posts its own success; fail() is called on the
     * main thread with the failure result.
     */
    private interface Call {
        void run() throws Exception;

        void fail(BillingResult result);
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }
}
