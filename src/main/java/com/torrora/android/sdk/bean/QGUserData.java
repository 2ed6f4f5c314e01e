package com.torrora.android.sdk.bean;

/**
 * The logged-in account: uid, the uid shown to the player, user name and the session token.
 */
public class QGUserData {
    private String uid;
    private String displayUid;
    private String userName;
    private String token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The lower-case d is part of this getter's public name, and callers such as
     * UserCenterActivity use it as it stands.
     */
    public String getdisplayUid() {
        return displayUid;
    }

    public void setDisplayUid(String displayUid) {
        this.displayUid = displayUid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
