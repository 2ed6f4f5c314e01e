/*
 * Stores each refreshed push instance ID token in a static field for request builders to read.
 */
package com.torrora.android.sdk.gcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenRefreshService extends FirebaseInstanceIdService {

    public static String token = "";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Stays empty until the first refresh; buildParams sends it as pushToken.
        token = refreshedToken;
        Log.d("TokenRefreshService", "Refreshed token: " + refreshedToken);
    }
}
