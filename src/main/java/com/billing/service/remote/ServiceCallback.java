package com.billing.service.remote;

import com.iap.crypto.SecureTokenDecoder;
import com.jallevan.iap.IapRequest;

/**
 * The events of a session with the store's service, on the main thread.
 */
public interface ServiceCallback {
    /**
     * request is the bound service's interface; decoder turns the store's Base64 tickets into
     * bytes for this session.
     */
    void onConnected(IapRequest request, SecureTokenDecoder decoder);

    void onDisconnected();

    /**
     * Comes when no event arrives from the service before the client's timer ends.
     */
    void onTimeout();

    void onAuthFailed();

    void onSessionEnded();
}
