package com.iap.plugin.result;

import com.c.a.b.a;

/**
 * A payment's outcome: the store's method, code and message, and the store's result (d), which
 * PaymentBinder.verifyOnestore takes as it is. d is null for an empty answer.
 */
public class PaymentResult extends a {
    public final String method;
    public final String code;
    public final String message;

    public PaymentResult(String method, String code, String message, a.Result result) {
        super(result);
        this.method = method;
        this.code = code;
        this.message = message;
    }
}
