/*
 * Runs one payment at a time against the remote billing service. requestPayment either launches at
 * once on an open session or queues the request and connects. If the service is missing, it shows
 * an install dialog instead. Connection callbacks store or clear the session, an IapRequest plus a
 * token decoder, and start the queued payment. pendingRequest and remoteCallback together mark a
 * request in flight, and they are cleared when a result or failure arrives. Failures are posted to
 * the caller's PaymentCallback on the main thread. When a session ends, the manager either reports
 * -1000 or runs a permission flow through PaymentServiceConnector and then reconnects.
 */
package com.iap.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.iap.plugin.helper.ProductInfo;
import com.jallevan.common.RequestData;
import com.jallevan.iap.IapRequest;
import com.jallevan.iap.IapResult;
import com.iap.crypto.SecureTokenDecoder;
import com.iap.service.ServiceClient;
import com.iap.service.error.ServiceException;
import com.billing.service.remote.ServiceCallback;
import com.iap.service.onestore.ServiceFactory;

class PaymentManager {
    private final Context context;
    private final RequestData sessionInfo;
    /**
     * For example, a hashCode of 12345 gives "PaymentManager12345". The same tag goes to the
     * service factory and to every launch.
     */
    private final String sessionTag;
    private final ServiceClient paymentApi;
    /**
     * The two handlers differ only in what a session end does: one reports -1000, the other starts
     * the permission flow.
     */
    private final PermissionDeniedHandler permissionDeniedHandler;
    private final InstallHandler installHandler;
    /**
     * Non-null from queueing until the queued payment's result or a failure clears it.
     */
    private PendingRequest pendingRequest;
    private PaymentServiceConnector serviceConnector;
    /**
     * Set when a launch begins and cleared together with pendingRequest.
     */
    private RemoteCallback remoteCallback;
    private Handler uiHandler;
    /**
     * The session objects from onConnected. They are read and written only through the
     * synchronized accessors at the end of the class.
     */
    private IapRequest serviceRequest;
    private SecureTokenDecoder tokenDecoder;

    public PaymentManager(final Context context, boolean debugMode) {
        this.context = context;
        sessionInfo = new RequestData(context.getPackageName(), "IAP");
        sessionTag = PaymentManager.class.getSimpleName() + hashCode();
        paymentApi = ServiceFactory.create(debugMode, context, sessionTag, sessionInfo);
        permissionDeniedHandler = new PermissionDeniedHandler();
        installHandler = new InstallHandler();
        uiHandler = new Handler(context.getMainLooper());
    }

    public void requestPayment(PaymentLauncher pendingPayment, IapPlugin.PaymentCallback callback,
                               boolean connectImmediately) {
        // A second request, while one is queued or awaiting its result, fails at once with -1004
        // ("In Progress") and leaves the first untouched.
        if (isPending()) {
            postResult(-1004, callback);
        } else if (ServiceInstallHelper.isSupported(context) && paymentApi.isServiceAvailable(context)) {
            // Both session parts must be present. After a disconnect, timeout, auth failure or
            // session end they are null, so the request waits for a new connection.
            if (getServiceRequest() != null && getTokenDecoder() != null) {
                startPayment(pendingPayment, callback);
            } else {
                queuePendingRequest(pendingPayment, callback, connectImmediately);
            }
        } else if (connectImmediately) {
            postResult(-3000, callback);
        } else if (pendingPayment instanceof PaymentLauncherFactory.PaymentIntentLauncher) {
            boolean debugMode = ((PaymentLauncherFactory.PaymentIntentLauncher) pendingPayment).isDebugMode();
            ProductInfo productInfo = ((PaymentLauncherFactory.PaymentIntentLauncher) pendingPayment).getProductInfo();
            DialogHelper.showPurchaseInstallDialog(context
                    , new InstallClickListener(callback)
                    , new DeclineClickListener(callback, buildPaymentInfo(debugMode, productInfo)));
        } else {
            DialogHelper.showProductQueryInstallDialog(context
                    , new InstallClickListener(callback)
                    , new CancelClickListener(callback));
        }
    }

    public void shutdown() {
        unbindApi();
    }

    private void bindToService(boolean connectImmediately) {
        // true means a later session end reports -1000, and false means it starts the permission
        // flow.
        BaseCallback callback = connectImmediately ? permissionDeniedHandler : installHandler;
        try {
            paymentApi.connect(callback);
        } catch (ServiceException e) {
            e.printStackTrace();
            // A failed connect reports -5000, which describeError calls "not defined", to the
            // queued request.
            failPending();
        }
    }

    private static PaymentInfo buildPaymentInfo(boolean debugMode, ProductInfo productInfo) {
        final String appId = productInfo.getAppId();
        final String productId = productInfo.getProductId();
        final String productName = productInfo.getProductName();
        return new PaymentInfo(debugMode, appId, productId, productName);
    }

    private void startPayment(PaymentLauncher pendingPayment, IapPlugin.PaymentCallback callback) {
        try {
            // remoteCallback is set before launching, so isPending stays true while the service
            // handles the payment.
            remoteCallback = new RemoteCallback(callback);
            pendingPayment.launch(sessionTag, getServiceRequest(), getTokenDecoder(), remoteCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Launch errors report -5000 and free the slot so the next request can proceed.
            postResult(-5000, callback);
            clearPending();
        } catch (PluginException e) {
            e.printStackTrace();
            postResult(-5000, callback);
            clearPending();
        }
    }

    private void queuePendingRequest(PaymentLauncher pendingPayment, IapPlugin.PaymentCallback callback,
                                     boolean connectImmediately) {
        // Stored so onConnected can run it once the service connects; requestPayment rejects other
        // requests until it clears.
        this.pendingRequest = new PendingRequest(pendingPayment, callback);
        bindToService(connectImmediately);
    }

    private void clearPending() {
        pendingRequest = null;
        remoteCallback = null;
    }

    private boolean isPending() {
        return pendingRequest != null || remoteCallback != null;
    }

    private void failPending() {
        if (pendingRequest != null) {
            postResult(-5000, pendingRequest.getCallback());
        }
        clearPending();
    }

    /**
     * Only a queued request's callback is told. For a payment launched directly, pendingRequest is
     * null, so only remoteCallback is cleared.
     */
    private void finishPending(int resultCode) {
        if (pendingRequest != null) {
            postResult(resultCode, pendingRequest.getCallback());
        }
        clearPending();
    }

    private void postResult(final int resultCode, final IapPlugin.PaymentCallback callback) {
        // Results are posted to the main looper, so the callback runs on the UI thread after
        // requestPayment has returned. reqId is empty because the failure is produced locally.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure("", String.valueOf(resultCode), describeError(resultCode));
                }
            }
        });
    }

    /**
     * Known codes map to fixed text; any other code, such as -5000, gives "not defined".
     */
    private String describeError(int resultCode) {
        String message;
        switch (resultCode) {
            case -1004:
                message = "In Progress";
                break;
            case -1000:
                message = "ONE store service doesn't have permission.";
                break;
            case -1001:
                message = "Service has not allowed.";
                break;
            case -1002:
                message = "Service not response.";
                break;
            case -1003:
                message = "Service disconnect.";
                break;
            case -3000:
                message = "ONE store service is not installed.";
                break;
            case -3001:
                message = "ONE store service install is not allowed by user.";
                break;
            case -3002:
                message = "Trying to install ONE store service.";
                break;
            default:
                message = "not defined";
                break;
        }
        return message;
    }

    private void unbindApi() {
        paymentApi.disconnect();
    }

    /**
     * Always uses permissionDeniedHandler, so a session that ends again after the permission flow
     * reports -1000 instead of starting the flow a second time.
     */
    private void bindApi() {
        try {
            paymentApi.connect(permissionDeniedHandler);
        } catch (ServiceException e) {
            e.printStackTrace();
            failPending();
        }
    }

    private void startServiceConnector() {
        // Runs only when a session ends under installHandler. The connector asks the service for
        // permission, then either reconnects through bindApi or reports -1000.
        serviceConnector = new PaymentServiceConnector(context, new PaymentServiceConnector.ConnectionListener() {
            @Override
            public void onServiceReady() {
                // Reconnects first, then releases the connector. The field is nulled so a later
                // session end builds a fresh one.
                bindApi();
                serviceConnector.disconnect();
                serviceConnector = null;
            }

            @Override
            public void onServiceUnavailable() {
                finishPending(-1000);
                serviceConnector.disconnect();
                serviceConnector = null;
            }
        });
        serviceConnector.connect();
    }

    /**
     * The decline on the purchase dialog reports -3001 like a cancel, then sends one analytics
     * hit.
     */
    private class DeclineClickListener extends CancelClickListener {
        private final PaymentInfo paymentInfo;

        private DeclineClickListener(IapPlugin.PaymentCallback callback, PaymentInfo paymentInfo) {
            super(callback);
            this.paymentInfo = paymentInfo;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            super.onClick(dialog, which);
            // execute runs the tracker's network call off the main thread, and each tracker
            // instance runs once.
            new AnalyticsTracker(paymentInfo.debug, context, paymentInfo.appId, paymentInfo.productId,
                    paymentInfo.productName).execute();
        }
    }

    private class CancelClickListener extends DialogClickListener {
        private CancelClickListener(IapPlugin.PaymentCallback callback) {
            super(callback);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // -3001 tells the caller the user declined installing the service. No request was
            // queued, so nothing else needs clearing.
            postResult(-3001, getCallback());
        }
    }

    private class InstallClickListener extends DialogClickListener {
        private InstallClickListener(IapPlugin.PaymentCallback callback) {
            super(callback);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If the service can be installed directly, installation starts and -3002 is reported;
            // otherwise the store is opened and -3000 is reported. Either way the payment was not
            // queued and has to be requested again.
            if (ServiceInstallHelper.isInstallable(context)) {
                ServiceInstallHelper.install(context);
                postResult(-3002, getCallback());
            } else {
                ServiceInstallHelper.openStore(context);
                postResult(-3000, getCallback());
            }
        }
    }

    private abstract class DialogClickListener implements DialogInterface.OnClickListener {
        private final IapPlugin.PaymentCallback callback;

        private DialogClickListener(IapPlugin.PaymentCallback callback) {
            this.callback = callback;
        }

        IapPlugin.PaymentCallback getCallback() {
            return callback;
        }
    }

    private class PermissionDeniedHandler extends BaseCallback {
        private PermissionDeniedHandler() {
        }

        @Override
        void handleServiceMissing() {
            finishPending(-1000);
        }
    }

    private class InstallHandler extends BaseCallback {
        private InstallHandler() {
        }

        @Override
        void handleServiceMissing() {
            startServiceConnector();
        }
    }

    private abstract class BaseCallback implements ServiceCallback {
        @Override
        public final void onConnected(IapRequest request, SecureTokenDecoder decoder) {
            // The session is saved before the queued payment starts, so startPayment can read it.
            // With nothing queued, the session simply stays for the next request.
            setSession(request, decoder);
            if (pendingRequest != null) {
                startPayment(pendingRequest.getPayment(), pendingRequest.getCallback());
            }
        }

        @Override
        public final void onDisconnected() {
            // Each failure reports its code to any queued request and drops the session, so the
            // next requestPayment connects again. The codes are -1003 for disconnect, -1002 for
            // timeout and -1001 for auth failure.
            finishPending(-1003);
            clearSession();
        }

        @Override
        public final void onTimeout() {
            finishPending(-1002);
            clearSession();
        }

        @Override
        public final void onAuthFailed() {
            finishPending(-1001);
            clearSession();
        }

        @Override
        public void onSessionEnded() {
            clearSession();
            handleServiceMissing();
        }

        abstract void handleServiceMissing();
    }

    /**
     * Holds the product fields the decline analytics hit needs, taken from the launcher's
     * ProductInfo.
     */
    private static class PaymentInfo {
        final boolean debug;
        final String appId;
        final String productId;
        final String productName;

        private PaymentInfo(boolean debug, String appId, String productId, String productName) {
            this.debug = debug;
            this.appId = appId;
            this.productId = productId;
            this.productName = productName;
        }
    }

    /**
     * Receives the service's payment result and delivers it to the caller on the main thread.
     */
    private class RemoteCallback extends IapResult.IapResultStub {
        private IapPlugin.PaymentCallback callback;

        public RemoteCallback(IapPlugin.PaymentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResultWithCode(final String reqId, final int resultCode, final String resultMsg) throws RemoteException {
            // The posted runnable nulls callback after delivering, so a result arriving after that
            // is only logged.
            if (callback != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(reqId, String.valueOf(resultCode), resultMsg);
                        callback = null;
                    }
                });
            } else {
                Log.e("[IAP]", "RemoteService::onResponse - mCallback is null");
            }
            // Cleared right away, not inside the posted runnable, so a new request can be accepted
            // before the caller has seen this result.
            clearPending();
        }

        @Override
        public void onResult(final String json) throws RemoteException {
            if (callback != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is wrapped as UTF-8 bytes; PaymentCallbackAdapter parses it
                        // back into a PaymentResult.
                        final ByteResponseBody body = new ByteResponseBody(json);
                        callback.onResponse(body);
                        callback = null;
                    }
                });
            } else {
                Log.e("[IAP]", "RemoteService::onResponse - mCallback is null");
            }
            clearPending();
        }
    }

    /**
     * All four session accessors use this object's lock, so setSession and clearSession change
     * both fields together.
     */
    private synchronized IapRequest getServiceRequest() {
        return serviceRequest;
    }

    private synchronized SecureTokenDecoder getTokenDecoder() {
        return tokenDecoder;
    }

    private synchronized void setSession(IapRequest request, SecureTokenDecoder decoder) {
        this.serviceRequest = request;
        this.tokenDecoder = decoder;
    }

    private synchronized void clearSession() {
        this.serviceRequest = null;
        this.tokenDecoder = null;
    }
}
