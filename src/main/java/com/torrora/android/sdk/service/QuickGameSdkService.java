/*
 * Acts as the bound service behind the SDK's screens: onBind turns the binding intent's action
 * into a fresh payment, user-center or Facebook-share binder that holds this service. The binders
 * hand slow work to runAsync and report back through the four public send methods. Those methods
 * differ only in which of success, data and message they fill before all going through send.
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrora.android.sdk.service.binder.FacebookShareBinder;
import com.torrora.android.sdk.service.binder.PaymentBinder;
import com.torrora.android.sdk.service.binder.UserCenterBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's service. A binding's action picks the binder it gets; the binders' work runs on one
 * worker thread, and each answer goes out as a broadcast to this app's own receivers, with the
 * extras "success", "data" and "message".
 */
public class QuickGameSdkService extends Service {
    public static final String ACTION_PAYMENT = "com.torrora.android.sdk.service.PAYMENT";
    public static final String ACTION_USER_CENTER = "com.torrora.android.sdk.service.USER_CENTER";
    public static final String ACTION_FACEBOOK_SHARE = "com.torrora.android.sdk.service.FACEBOOK_SHARE";

    /**
     * With one thread, queued tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (ACTION_PAYMENT.equals(action)) {
            return new PaymentBinder(this);
        } else if (ACTION_USER_CENTER.equals(action)) {
            return new UserCenterBinder(this);
        } else if (ACTION_FACEBOOK_SHARE.equals(action)) {
            return new FacebookShareBinder(this);
        }
        // An unknown or missing action gets no binder, so that binding yields no usable IBinder.
        return null;
    }

    @Override
    public void onDestroy() {
        // After shutdown, tasks already queued still run, but a later runAsync throws
        // RejectedExecutionException.
        worker.shutdown();
        super.onDestroy();
    }

    public void runAsync(Runnable runnable) {
        worker.execute(runnable);
    }

    public void sendSuccessBroadcast(String action, String data) {
        send(action, true, data, null);
    }

    public void sendErrorBroadcast(String action, String message) {
        send(action, false, null, message);
    }

    public void sendResultBroadcast(String action, boolean success, String data) {
        send(action, success, data, null);
    }

    public void sendStatusBroadcast(String action, boolean success) {
        send(action, success, null, null);
    }

    private void send(String action, boolean success, String data, String message) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        intent.putExtra("success", success);
        // A null data or message is still put, so hasExtra is true for all three keys even when
        // the value is null.
        intent.putExtra("data", data);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }
}
