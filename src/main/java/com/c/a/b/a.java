package com.c.a.b;

/**
 * A store payment's answer as PaymentBinder.verifyOnestore reads it: d is the store's result.
 */
public class a {
    public final Result d;

    public a(Result d) {
        this.d = d;
    }

    /**
     * b is the result code ("0000" on success), c the transaction id and d the signed receipt.
     */
    public static class Result {
        public final String b;
        public final String c;
        public final String d;

        public Result(String b, String c, String d) {
            this.b = b;
            this.c = c;
            this.d = d;
        }
    }
}
