package com.iap.plugin;

import android.os.RemoteException;

import com.iap.crypto.SecureTokenDecoder;
import com.jallevan.iap.IapRequest;
import com.jallevan.iap.IapResult;

/**
 * Starts one payment over an open session with the store's service; the result comes back
 * through the callback.
 */
interface PaymentLauncher {
    /**
     * Returns once the request is handed over; the payment's outcome arrives later through
     * callback, never as a return value.
     */
    void launch(String sessionTag, IapRequest request, SecureTokenDecoder tokenDecoder, IapResult callback)
            throws RemoteException, PluginException;
}
