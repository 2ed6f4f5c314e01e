package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, which no registry serves: the token is made here, once per
 * refresh, instead of by Firebase's servers.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Null until refresh() runs; Firebase's own getToken starts a token fetch instead.
        return token;
    }

    synchronized void refresh() {
        token = UUID.randomUUID().toString();
    }
}
