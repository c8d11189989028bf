package com.privebex.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes and stable keys for purchases. */
public final class TransactionKeys {
    private TransactionKeys() {
    }

    /** SHA-256 of the UTF-8 value as 64 lowercase hex digits; null hashes like "". */
    public static String tokenHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * With an order number the key depends only on product and order number, so it stays the same
     * once the purchase token is known. Without one it is built from the token alone.
     */
    public static String stableKey(String productId, String orderNo, String token, String orderId) {
        if (orderNo != null && !orderNo.isEmpty()) {
            return "purchase:" + tokenHash((productId == null ? "" : productId) + "\n" + orderNo);
        }
        return "purchase:" + tokenHash(token);
    }
}
