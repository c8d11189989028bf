/*
 * Picks which stored pending order a purchase belongs to. A candidate must have the same product,
 * must not be finalized and must not hold a sealed token. If a client purchase id is given, that
 * id must match; otherwise a given order number must match. With neither, only candidates without
 * their own client id count, and one is returned only when it is the sole such candidate.
 */
package com.privebex.sdk.billing;

import java.util.List;

/** Matches a purchase to a pending order context that has no sealed token yet. */
public final class PurchaseContextMatcher {
    private PurchaseContextMatcher() { }

    public static OrderContext find(List<OrderContext> pending, String productId,
                                    String clientPurchaseId, String orderNo, String developerPayload) {
        OrderContext singlePendingMatch = null;
        int singlePendingCount = 0;
        for (OrderContext c : pending) {
            if (!c.productId.equals(productId)) continue;
            if (c.isFinalized()) continue;
            if (c.purchaseTokenSealed != null && !c.purchaseTokenSealed.isEmpty()) continue;
            if (clientPurchaseId != null && !clientPurchaseId.isEmpty()) {
                if (clientPurchaseId.equals(c.clientPurchaseId)) return c;
                continue;
            }
            if (orderNo != null && !orderNo.isEmpty()) {
                if (orderNo.equals(c.orderNo)) return c;
                continue;
            }
            if (!c.clientPurchaseId.isEmpty()) continue;
            singlePendingCount++;
            singlePendingMatch = c;
        }
        // For example, two untagged pending orders for the same product give null rather than a
        // guess.
        return singlePendingCount == 1 ? singlePendingMatch : null;
    }
}
