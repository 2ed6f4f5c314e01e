package com.iap.plugin.result;

/**
 * A store payment's answer as PaymentBinder.verifyOnestore reads it: storeResult is the store's
 * result.
 */
public class StoreAnswer {
    public final Result storeResult;

    /**
     * storeResult may be null; ResponseParser gives null for an answer it can't read.
     */
    public StoreAnswer(Result storeResult) {
        this.storeResult = storeResult;
    }

    /**
     * code is the result code ("0000" on success), txid the transaction id and receipt the signed
     * receipt.
     */
    public static class Result {
        public final String code;
        public final String txid;
        public final String receipt;

        /**
         * Values are kept as given; ResponseParser passes "" for a missing txid or receipt.
         */
        public Result(String code, String txid, String receipt) {
            this.code = code;
            this.txid = txid;
            this.receipt = receipt;
        }
    }
}
