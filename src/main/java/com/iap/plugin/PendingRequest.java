/*
 * Pairs a queued payment launcher with the callback that receives its outcome. PaymentManager
 * keeps it until the payment finishes or fails, and neither field changes after construction.
 */
package com.iap.plugin;

class PendingRequest {
    private IapPlugin.PaymentCallback callback;
    private PaymentLauncher pendingPayment;

    public PendingRequest(PaymentLauncher pendingPayment, IapPlugin.PaymentCallback callback) {
        this.pendingPayment = pendingPayment;
        this.callback = callback;
    }

    public synchronized PaymentLauncher getPayment() {
        return pendingPayment;
    }

    public synchronized IapPlugin.PaymentCallback getCallback() {
        return callback;
    }
}
