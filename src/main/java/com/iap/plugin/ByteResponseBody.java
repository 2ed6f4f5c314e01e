/*
 * Holds a response string as bytes in a named charset, UTF-8 by default, and decodes it back when
 * text() is called. An unsupported charset name falls back to the platform default, both when
 * encoding and when decoding.
 */
package com.iap.plugin;

import java.io.UnsupportedEncodingException;

class ByteResponseBody implements ResponseBody {
    private String charset;
    private byte[] bytes;

    public ByteResponseBody(final String text) {
        this(text, "utf-8");
    }

    public ByteResponseBody(final String text, final String charset) {
        try {
            bytes = text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        this.charset = charset;
    }

    @Override
    public long size() {
        // Counts encoded bytes, not characters.
        return bytes.length;
    }

    @Override
    public String text() {
        String text;
        try {
            text = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            text = new String(bytes);
        }
        return text;
    }
}
