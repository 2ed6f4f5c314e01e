package com.torrora.android.sdk.model;

import com.torrora.android.sdk.bean.QGUserData;

/**
 * A login: the user data that the server gave for it.
 */
public class UserSession {
    private final QGUserData userData;

    /**
     * The user data is fixed at construction, so a new login needs a new UserSession.
     */
    public UserSession(QGUserData userData) {
        this.userData = userData;
    }

    public QGUserData getUserData() {
        return userData;
    }
}
