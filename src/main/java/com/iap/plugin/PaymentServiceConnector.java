/*
 * Binds to the service's callback component, registers a result callback, then opens the service's
 * permission activity, and reports the outcome to a ConnectionListener. A result from the service
 * counts as ready. An error code, a bind not finished within 10 seconds, a lost binding or a
 * failed registration count as unavailable. disconnect unbinds and drops every reference, after
 * which notifications are ignored.
 */
package com.iap.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.jallevan.iap.IapResult;
import com.jallevan.iap.SavingCallbackRequest;

class PaymentServiceConnector {
    private Context context;
    private ConnectionListener listener;
    private TimeoutHandler timeoutHandler;
    private ServiceConnection connection;
    private SavingCallbackRequest remoteService;
    private IapResult serviceCallback;

    public PaymentServiceConnector(final Context context, final ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.timeoutHandler = new TimeoutHandler(this.context);
        this.connection = new ServiceConnectionImpl();
        this.serviceCallback = new ServiceResultCallback();
    }

    public void connect() {
        // The timer starts before binding, so a service that never connects still yields
        // onServiceUnavailable after 10 × 1000 = 10000 ms.
        timeoutHandler.scheduleTimeout(10);
        final Intent intent = new Intent();
        // Targets an explicit component in the service package plus an action. BIND_AUTO_CREATE
        // starts the service if it isn't running.
        intent.setComponent(new ComponentName(ServiceInstallHelper.SERVICE_PACKAGE,"com.onestore.ipc.iap.SavingCallbackService"));
        intent.setAction("com.onestore.ipc.iap.SavingCallbackService.ACTION");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void disconnect() {
        context.unbindService(connection);
        // Afterwards context, listener and connection are null, so this object can't connect
        // again; PaymentManager creates a new one each time.
        clearReferences();
    }

    private synchronized void notifySuccess() {
        // listener is null after disconnect, so late timeouts or callbacks do nothing.
        if (listener != null) {
            listener.onServiceReady();
        }
    }

    private synchronized void notifyFailure() {
        if (listener != null) {
            listener.onServiceUnavailable();
        }
    }

    private void clearReferences() {
        this.context = null;
        this.listener = null;
        this.timeoutHandler = null;
        this.connection = null;
        this.remoteService = null;
        this.serviceCallback = null;
    }

    private class TimeoutHandler extends Handler {
        protected TimeoutHandler(final Context context) {
            super(context.getMainLooper());
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is the only one posted, and it means the bind timed out.
            if (msg.what == 0) {
                notifyFailure();
            }
        }

        public void scheduleTimeout(int timeout) {
            // A timeout of zero or less schedules nothing.
            if (timeout > 0) {
                sendEmptyMessageDelayed(0, timeout * 1000);
            }
        }

        public void cancelTimeout() {
            removeMessages(0);
        }
    }

    private class ServiceResultCallback extends IapResult.IapResultStub {
        @Override
        public void onResultWithCode(String requestId, int responseCode, String errorMessage) throws RemoteException {
            // Any error code counts as unavailable; the code and message are not passed on.
            notifyFailure();
        }

        @Override
        public void onResult(String responseData) throws RemoteException {
            // Any result counts as ready; the payload is ignored.
            notifySuccess();
        }
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cancelled first, so the timer can't report failure after a successful bind.
            timeoutHandler.cancelTimeout();
            remoteService = SavingCallbackRequest.SavingCallbackStub.asInterface(service);
            registerCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost binding is reported as unavailable.
            notifyFailure();
        }
    }

    private void registerCallback() {
        try {
            // The callback is registered before the permission activity starts, so its result
            // can't be missed.
            remoteService.setCallback(serviceCallback);
            requestPermission();
        } catch (final RemoteException e) {
            e.printStackTrace();
            notifyFailure();
        }
    }

    private void requestPermission() {
        final Intent intent = new Intent();
        intent.setPackage(ServiceInstallHelper.SERVICE_PACKAGE);
        intent.setAction("com.onestore.service.ACTION_PERMISSION_REQUEST_FOR_IAP");
        intent.putExtra("requester", "InApp");
        // Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK to start an activity.
        if ((context instanceof Activity) == false) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public interface ConnectionListener {
        void onServiceReady();
        void onServiceUnavailable();
    }
}
