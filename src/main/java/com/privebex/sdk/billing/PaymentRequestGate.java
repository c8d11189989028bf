package com.privebex.sdk.billing;

import java.util.HashSet;
import java.util.Set;

/** Single-flight gate for payment requests, keyed by string. */
final class PaymentRequestGate {
    private final Set<String> active = new HashSet<>();

    /**
     * Returns false while the key is held. Every successful acquire needs a matching release.
     */
    synchronized boolean acquire(String key) {
        return active.add(key);
    }

    synchronized void release(String key) {
        active.remove(key);
    }
}
