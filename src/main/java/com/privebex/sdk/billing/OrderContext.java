/*
 * Carries the record of one purchase attempt as public final fields, all set once by the
 * constructor. The fields cover the product and its kind, the backend mode, order numbers, the
 * sealed and hashed Play purchase token, reward and projection JSON, the result state, the attempt
 * counter and timestamps. The only normalization is that a null clientPurchaseId becomes "".
 * isFinalized reads resultState alone. auditSummary builds a log line in which the transaction key
 * and client id pass through TransactionKeys.tokenHash and only the already-hashed purchase token
 * appears.
 */
package com.privebex.sdk.billing;

import com.privebex.sdk.core.TransactionKeys;

/** One stored purchase attempt, immutable; every change is a new instance. */
public final class OrderContext {
    public final String transactionKey;
    public final String source;
    public final String productId;
    public final String productKind;
    public final String paymentBackendMode;
    public final String orderNo;
    public final String purchaseTokenSealed;
    public final String purchaseTokenHash;
    public final String orderId;
    public final String rewardJson;
    public final String grantId;
    public final String projectionJson;
    public final String resultState;
    public final int purchaseState;
    public final int attemptCount;
    public final long createdAt;
    public final long updatedAt;
    public final String clientPurchaseId;

    public OrderContext(String transactionKey, String source, String productId, String productKind,
                        String paymentBackendMode, String orderNo, String purchaseTokenSealed,
                        String purchaseTokenHash, String orderId, String rewardJson, String grantId,
                        String projectionJson, String resultState, int purchaseState, int attemptCount,
                        long createdAt, long updatedAt, String clientPurchaseId) {
        this.transactionKey = transactionKey;
        this.source = source;
        this.productId = productId;
        this.productKind = productKind;
        this.paymentBackendMode = paymentBackendMode;
        this.orderNo = orderNo;
        this.purchaseTokenSealed = purchaseTokenSealed;
        this.purchaseTokenHash = purchaseTokenHash;
        this.orderId = orderId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.resultState = resultState;
        this.purchaseState = purchaseState;
        this.attemptCount = attemptCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        // Normalizing null here lets readers such as auditSummary use clientPurchaseId without a
        // null check.
        this.clientPurchaseId = clientPurchaseId == null ? "" : clientPurchaseId;
    }

    /** True once Play finalization is done. */
    public boolean isFinalized() {
        // Only the exact string "COMPLETED" counts. Calling equals on the literal means a null
        // resultState simply yields false.
        return "COMPLETED".equals(resultState);
    }

    /** For the log: no raw token, key or client id, only their hashes. */
    public String auditSummary() {
        // A null resultState or productId prints as "null", while a null purchaseTokenHash prints
        // as empty text.
        return "state=" + resultState + " product=" + productId + " kind=" + productKind
                + " txHash=" + TransactionKeys.tokenHash(transactionKey)
                + " tokenHash=" + (purchaseTokenHash == null ? "" : purchaseTokenHash)
                + " clientHash=" + TransactionKeys.tokenHash(clientPurchaseId)
                + " attempt=" + attemptCount;
    }
}
