package com.torrora.android.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the SDK server expects of a request: the parameters' JSON encrypted with AES, a sign over
 * the parameters, and passwords in Base64.
 */
public class CryptoUtils {

    /**
     * AES/CBC with the 16-byte key; the result is Base64 of a random IV followed by the cipher
     * text.
     */
    public static String encrypt(String text, String key) throws GeneralSecurityException {
        // A fresh IV per call keeps the same text from giving the same output. The server must
        // take the first 16 bytes as the IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For example, 20 bytes of text pad to 32 bytes of cipher text, which gives 48 bytes and
        // 64 Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * MD5, in hex, of "key=value" pairs sorted by key and joined by "&amp;". Null values are left
     * out, as JSON leaves them out.
     */
    public static String sign(Map<String, ?> params) throws GeneralSecurityException {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts keys case-sensitively, so "B" comes before "a", and a null key throws
        // NullPointerException. For example, {b=2, a=1, c=null} signs "a=1&b=2".
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (entry.getValue() != null) {
                text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            // %02x prints two lowercase digits even for a negative byte, so the sign is always 32
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encode(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
