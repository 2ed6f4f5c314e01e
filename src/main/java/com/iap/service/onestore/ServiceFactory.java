package com.iap.service.onestore;

import android.content.Context;

import com.iap.service.ServiceClient;
import com.jallevan.common.RequestData;

/**
 * Gives the client of the store's payment service. Development and live mode share it: the mode
 * travels in each payment's parameters.
 */
public final class ServiceFactory {
    /**
     * Every call returns a new client; nothing is shared between the clients.
     */
    public static ServiceClient create(boolean debugMode, Context context, String sessionTag, RequestData requestData) {
        return new ServiceClient(context, sessionTag, requestData);
    }
}
