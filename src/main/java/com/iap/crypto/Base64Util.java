package com.iap.crypto;

import android.util.Base64;

/**
 * Base64 without line breaks, URL-safe when asked.
 */
public final class Base64Util {
    /**
     * NO_WRAP leaves out line breaks; URL_SAFE writes - and _ in place of + and /.
     */
    public static String encodeToString(byte[] input, boolean urlSafe) {
        return Base64.encodeToString(input, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }
}
