package com.privebex.sdk.core;

/** Hashes and stable keys for purchases. */
public final class TransactionKeys {
    private TransactionKeys() {
    }

    public static String tokenHash(String value) { // TODO(skeleton): replaced by the owner of this type
        return value; }
    public static String stableKey(String productId, String orderNo, String token, String orderId) { return productId + orderNo; }
}
