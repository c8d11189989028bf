package com.privebex.sdk.common;

/**
 * Every server operation of the SDK. Each callback fires exactly once with a non-null result, on
 * any thread; a method may instead throw a RuntimeException synchronously.
 */
public interface BusinessGateway {
    interface Callback {
        void onResult(BusinessResult result);
    }

    /** True when a server order is created before billing launches. */
    boolean supportsCreateThenSubmit();

    /** Result data: order_no. */
    void createOrder(String productId, String productKind, Callback cb);

    /** Result data: verified, status ("paid", "pending"), reward, transaction_key, order_id. */
    void verifyPurchase(PurchaseRequest request, Callback cb);

    boolean supportsOrderQuery();

    /** Result data: order_no, status, purchase_token, reward; a failure keeps the server's code in data. */
    void queryOrder(String orderNo, Callback cb);

    /** Verifies a purchase token that has no server order. */
    void recoverPurchase(PurchaseRequest request, Callback cb);

    /** Verifies a purchase token against its server order; orderId is "" when unknown. */
    void submitPurchase(String orderNo, String productId, String purchaseToken, String orderId, Callback cb);

    /** Result data: products. */
    void requestStoreCatalog(Callback cb);

    /** Null when the backend has no probe targets. */
    ConnectivityProbeTargets connectivityProbeTargets();

    /** Exchanges a Google ID token for a session. Result data: token, user_id, display_name, expires_at. */
    void signInWithGoogle(String idToken, Callback cb);

    /** Result data: version, documents. */
    void fetchLegalDocuments(Callback cb);

    /** Result data: code, reward. */
    void redeemCode(String code, Callback cb);
}
