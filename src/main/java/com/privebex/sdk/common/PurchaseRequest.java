package com.privebex.sdk.common;

/** A Play purchase to verify. orderId is "" when unknown; orderNo may be null. */
public final class PurchaseRequest {
    public final String productId;
    public final String purchaseToken;
    public final String orderId;
    public final String orderNo;
    public final String adapterContextJson;

    public PurchaseRequest(String productId, String purchaseToken, String orderId, String orderNo,
                           String adapterContextJson) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.orderNo = orderNo;
        this.adapterContextJson = adapterContextJson;
    }
}
