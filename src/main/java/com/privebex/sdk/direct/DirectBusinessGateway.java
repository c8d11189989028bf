/*
 * Adapts the blocking GameCenterClient to the callback-style BusinessGateway. Each gateway method
 * wraps one client call in a Supplier, and call runs it as a task on MainThreadExecutor.io. That
 * task converts the ApiResponse with toResult and hands the result to the callback from within the
 * same task. The session store passed to the constructor is shared with the client, which reads
 * the session token from it on every request.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;
import com.privebex.sdk.net.HttpTransport;

import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/** The gateway over the game-center server; network work runs on MainThreadExecutor.io. */
public final class DirectBusinessGateway implements BusinessGateway {
    private final DirectSdkConfig config;
    private final GameCenterClient client;

    public DirectBusinessGateway(DirectSdkConfig config, DirectSessionStore sessionStore) {
        this.config = config;
        // The configured timeout is narrowed to int and used as both the connect and the read
        // timeout of each request.
        this.client = new GameCenterClient(new HttpTransport((int) config.timeoutMillis()),
                config.serverBaseUrl, config.appId, sessionStore);
    }

    public GameCenterClient client() { return client; }

    @Override public boolean supportsCreateThenSubmit() { return true; }

    @Override public void createOrder(String productId, String productKind, Callback cb) {
        call(() -> client.createOrder(productId, productKind), cb);
    }

    @Override public void verifyPurchase(PurchaseRequest request, Callback cb) {
        call(() -> client.verifyPurchase(request.productId, request.purchaseToken, request.orderId,
                request.orderNo, request.adapterContextJson), cb);
    }

    @Override public boolean supportsOrderQuery() { return true; }

    @Override public void queryOrder(String orderNo, Callback cb) {
        call(() -> client.queryOrder(orderNo), cb);
    }

    @Override public void recoverPurchase(PurchaseRequest request, Callback cb) {
        call(() -> client.recoverPurchase(request.productId, request.purchaseToken, request.orderId,
                request.adapterContextJson), cb);
    }

    @Override public void submitPurchase(String orderNo, String productId, String purchaseToken, String orderId, Callback cb) {
        call(() -> client.submitPurchase(orderNo, productId, purchaseToken, orderId), cb);
    }

    @Override public void requestStoreCatalog(Callback cb) {
        call(client::storeCatalog, cb);
    }

    @Override public ConnectivityProbeTargets connectivityProbeTargets() { return new ConnectivityProbeTargets(config.appId, config.serverBaseUrl); }

    @Override public void signInWithGoogle(String idToken, Callback cb) {
        call(() -> client.signInWithGoogle(idToken), cb);
    }

    @Override public void fetchLegalDocuments(Callback cb) {
        call(client::legalDocuments, cb);
    }

    @Override public void redeemCode(String code, Callback cb) {
        call(() -> client.redeemCode(code), cb);
    }

    private static void call(Supplier<ApiResponse> request, Callback cb) {
        // request.get() blocks until the HTTP exchange ends, so it must stay inside the io task.
        // The callback is invoked from that task, not posted anywhere else.
        MainThreadExecutor.io(() -> cb.onResult(toResult(request.get())));
    }

    /** On failure data keeps the server's business code; a network failure is NETWORK_ERROR. */
    private static BusinessResult toResult(ApiResponse r) {
        // Success keeps the server's data object as it is, with an empty error code and retryable
        // false.
        if (r.ok) {
            return new BusinessResult(true, r.httpStatus, "", r.message, r.data, false);
        }
        JSONObject data;
        try {
            // The data is re-parsed from its text into a new object, so adding "code" changes that
            // copy and leaves r.data unchanged. For example, HTTP 200 with business code 1003
            // yields data with code 1003, ok false and retryable false.
            data = new JSONObject(r.data.toString()).put("code", r.code);
        } catch (JSONException e) {
            data = new JSONObject();
        }
        // HTTP 503 gives errorCode "HTTP_503" and retryable true; status 0 gives NETWORK_ERROR
        // whatever the response carried.
        String errorCode = r.httpStatus == 0 ? "NETWORK_ERROR" : r.errorCode;
        return new BusinessResult(false, r.httpStatus, errorCode, r.message, data, r.retryable());
    }
}
