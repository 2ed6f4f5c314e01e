package com.iap.crypto;

import android.util.Base64;

/**
 * Handed over with an open session: it turns the store's Base64 payment ticket into its bytes.
 */
public class SecureTokenDecoder {
    /**
     * Uses DEFAULT decoding; Android throws IllegalArgumentException on input that is not valid
     * Base64.
     */
    public byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
