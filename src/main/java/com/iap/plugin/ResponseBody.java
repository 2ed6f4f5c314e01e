/*
 * Exposes a payment response's encoded byte size and its decoded text.
 */
package com.iap.plugin;

public interface ResponseBody {
    long size();
    String text();
}
