package com.torrora.android.sdk.service;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user's session; it is null while nobody is logged in.
 */
public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * Volatile, so a session set on one thread is seen on the others without locking.
     */
    private volatile UserSession userSession;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    /**
     * Copies the server's user data into the session; false when there is no session or the data
     * lacks a field.
     */
    public boolean updateUserInfo(JSONObject userInfo) {
        // Read once, so a logout on another thread between the check and the writes cannot null it
        // here.
        UserSession session = userSession;
        if (session == null || userInfo == null) {
            return false;
        }
        try {
            // All four fields are read before any is written, so a missing one leaves the user
            // data as it was, never half updated.
            String uid = userInfo.getString("uid");
            String displayUid = userInfo.getString("displayUid");
            String userName = userInfo.getString("userName");
            String token = userInfo.getString("token");
            QGUserData userData = session.getUserData();
            userData.setUid(uid);
            userData.setDisplayUid(displayUid);
            userData.setUserName(userName);
            userData.setToken(token);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
