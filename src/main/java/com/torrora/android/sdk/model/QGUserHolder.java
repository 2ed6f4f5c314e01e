package com.torrora.android.sdk.model;

/**
 * The outcome of a login: state code 1 is a login, any other code a failure.
 */
public class QGUserHolder {
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_FAILED = 2;

    private final int stateCode;

    /**
     * Any int is kept as given; nothing checks the code here.
     */
    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
