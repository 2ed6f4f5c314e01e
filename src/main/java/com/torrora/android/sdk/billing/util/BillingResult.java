package com.torrora.android.sdk.billing.util;

/**
 * A billing step's outcome: 0 is success, other codes come from Google Play, and BillingHelper's
 * own codes are negative (-1005: the user cancelled).
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 is success, and isFailure is its exact negation, so there is no third state.
     */
    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + response + ")";
    }
}
