package com.iap.plugin.result;

/**
 * A payment's outcome: the store's method, code and message, and the store's result
 * (storeResult), which PaymentBinder.verifyOnestore takes as it is. storeResult is null for an
 * empty answer.
 */
public class PaymentResult extends StoreAnswer {
    public final String method;
    public final String code;
    public final String message;

    /**
     * result may be null. When parsed, code is held both here and in result.
     */
    public PaymentResult(String method, String code, String message, StoreAnswer.Result result) {
        super(result);
        this.method = method;
        this.code = code;
        this.message = message;
    }
}
