/*
 * Binds the store app's payment service by explicit component and, once bound, sends a "connect"
 * request carrying the session tag, the RequestData and a Session that the service answers
 * through. Each handshake outcome becomes an Event that report posts to a main-thread Handler,
 * which then calls the matching ServiceCallback method. A timeout armed in connect is cancelled by
 * disconnect and by every report, so onTimeout fires only if neither comes within TIMEOUT_MILLIS.
 */
package com.iap.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.billing.service.remote.ServiceCallback;
import com.iap.crypto.SecureTokenDecoder;
import com.iap.service.error.ServiceException;
import com.jallevan.common.HandShake;
import com.jallevan.common.RequestData;
import com.jallevan.iap.IapRequest;

/**
 * Opens a session with the store app's payment service. The service answers the request through
 * the handshake: sendToken then start opens the session, start without a token fails the
 * authentication, and finish ends the session. Every event reaches the callback on the main
 * thread.
 */
public class ServiceClient {
    private static final String SERVICE_PACKAGE = "com.skt.skaf.OA00018282";
    private static final String SERVICE_ACTION = "com.onestore.ipc.iap.RequestService.ACTION";
    /**
     * 10 000 ms, counted from the start of connect.
     */
    private static final long TIMEOUT_MILLIS = 10000;

    private final Context context;
    private final String sessionTag;
    private final RequestData requestData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceCallback callback;
    private ServiceConnection connection;

    public ServiceClient(Context context, String sessionTag, RequestData requestData) {
        this.context = context;
        this.sessionTag = sessionTag;
        this.requestData = requestData;
    }

    private static Intent serviceIntent() {
        return new Intent(SERVICE_ACTION).setComponent(
                new ComponentName(SERVICE_PACKAGE, "com.onestore.ipc.iap.RequestService"));
    }

    public boolean isServiceAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(serviceIntent(), 0).isEmpty();
    }

    public void connect(ServiceCallback callback) throws ServiceException {
        // Drops any earlier binding and armed timeout first, so at most one of each is held.
        disconnect();
        this.callback = callback;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IapRequest request = IapRequest.IapRequestStub.asInterface(binder);
                try {
                    request.sendRequest(sessionTag, new Session(request), "connect", requestData);
                } catch (RemoteException e) {
                    // A failed request can't open a session, so it is reported as a disconnect,
                    // which also clears the timeout.
                    report(Event.DISCONNECTED, null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                report(Event.DISCONNECTED, null);
            }
        };
        // Armed before bindService so the wait covers binding too. If binding fails, disconnect
        // below removes it before the exception is thrown.
        mainHandler.postDelayed(timeout, TIMEOUT_MILLIS);
        if (!context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE)) {
            disconnect();
            throw new ServiceException("can't bind the store's payment service");
        }
    }

    public void disconnect() {
        mainHandler.removeCallbacks(timeout);
        // Guards a repeated disconnect; nulling the field below makes the next call a no-op.
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            callback.onTimeout();
        }
    };

    private enum Event { CONNECTED, DISCONNECTED, AUTH_FAILED, SESSION_ENDED }

    private void report(final Event event, final IapRequest request) {
        mainHandler.removeCallbacks(timeout);
        // Captured when the event is reported, so a later connect with another callback doesn't
        // redirect an event already posted.
        final ServiceCallback callback = this.callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CONNECTED:
                        callback.onConnected(request, new SecureTokenDecoder());
                        break;
                    case DISCONNECTED:
                        callback.onDisconnected();
                        break;
                    case AUTH_FAILED:
                        callback.onAuthFailed();
                        break;
                    // SESSION_ENDED is the only case left for default.
                    default:
                        callback.onSessionEnded();
                }
            }
        });
    }

    private class Session extends HandShake.HandShakeStub {
        private final IapRequest request;
        private String token;

        Session(IapRequest request) {
            this.request = request;
        }

        @Override
        public void sendToken(String token) {
            // Only stores the token. Nothing is reported until start, and a later sendToken
            // overwrites it.
            this.token = token;
        }

        @Override
        public void start() {
            // A null or empty token, as when start comes without any sendToken, reports
            // AUTH_FAILED. A non-empty one reports CONNECTED with the bound request.
            report(token == null || token.isEmpty() ? Event.AUTH_FAILED : Event.CONNECTED, request);
        }

        @Override
        public void finish() {
            report(Event.SESSION_ENDED, null);
        }
    }
}
