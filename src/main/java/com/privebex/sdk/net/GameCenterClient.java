/*
 * Maps each game-center operation to a GET or POST on serverBaseUrl plus a fixed path. POST bodies
 * are built from key/value pairs, and query values are URL-encoded. Both verbs go through
 * HttpTransport with headers rebuilt for each call. Because the session token is read from
 * DirectSessionStore at request time, a sign-in or a clear takes effect on the next call. Every
 * public method returns HttpTransport's ApiResponse unchanged.
 */
package com.privebex.sdk.net;

import com.privebex.sdk.core.Json;
import com.privebex.sdk.direct.DirectSessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every game-center call, blocking; never throws and never returns null. Each request carries
 * X-App-Id and, with a session, Authorization: Bearer with the session token.
 */
public final class GameCenterClient {
    private final HttpTransport transport;
    private final String serverBaseUrl;
    private final String appId;
    private final DirectSessionStore sessionStore;

    public GameCenterClient(HttpTransport transport, String serverBaseUrl, String appId,
                            DirectSessionStore sessionStore) {
        this.transport = transport;
        this.serverBaseUrl = serverBaseUrl;
        this.appId = appId;
        this.sessionStore = sessionStore;
    }

    public ApiResponse signInWithGoogle(String idToken) {
        // A missing idToken leaves id_token out of the body rather than sending null.
        return post("/auth/google", body("id_token", idToken));
    }

    public ApiResponse legalDocuments() {
        return get("/legal/documents");
    }

    public ApiResponse storeCatalog() {
        return get("/store/catalog");
    }

    public ApiResponse createOrder(String productId, String productKind) {
        return post("/recharge/create", body("product_id", productId, "product_kind", productKind));
    }

    public ApiResponse verifyPurchase(String productId, String purchaseToken, String orderId, String orderNo,
                                      String contextJson) {
        JSONObject body = body("product_id", productId, "purchase_token", purchaseToken, "order_id", orderId,
                "order_no", orderNo);
        // The context is added through putOpt, so a null result from Json.parseObj leaves the key
        // out.
        return post("/recharge/verify", put(body, "context", Json.parseObj(contextJson)));
    }

    public ApiResponse recoverPurchase(String productId, String purchaseToken, String orderId, String contextJson) {
        JSONObject body = body("product_id", productId, "purchase_token", purchaseToken, "order_id", orderId);
        return post("/recharge/recover", put(body, "context", Json.parseObj(contextJson)));
    }

    public ApiResponse submitPurchase(String orderNo, String productId, String purchaseToken, String orderId) {
        return post("/recharge/submit", body("order_no", orderNo, "product_id", productId,
                "purchase_token", purchaseToken, "order_id", orderId));
    }

    public ApiResponse queryOrder(String orderNo) {
        // The order number goes into the query string encoded; a null order number becomes an
        // empty value.
        return get("/recharge/query?order_no=" + encode(orderNo));
    }

    public ApiResponse loadGameData(String key) {
        return get("/cloud/data?key=" + encode(key));
    }

    public ApiResponse saveGameData(String key, String value) {
        return post("/cloud/data", body("key", key, "value", value));
    }

    public ApiResponse redeemCode(String code) {
        return post("/redeem", body("code", code));
    }

    private ApiResponse get(String path) {
        // The path is appended to serverBaseUrl as is. A null body makes HttpTransport send no
        // request body.
        return transport.request("GET", serverBaseUrl + path, headers(), null);
    }

    private ApiResponse post(String path, JSONObject body) {
        return transport.request("POST", serverBaseUrl + path, headers(), body);
    }

    private Map<String, String> headers() {
        // A new map is built for each request, so the header set never carries over between calls.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Id", appId);
        String token = sessionStore.getDirectJwt();
        if (token != null) {
            // The header holds the raw token after "Bearer ". Without a session only X-App-Id is
            // sent.
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /** Key/value pairs; a null value leaves its key out. */
    private static JSONObject body(String... keyValues) {
        JSONObject body = new JSONObject();
        // Arguments are read in pairs: index i is the key and i + 1 is its value.
        for (int i = 0; i < keyValues.length; i += 2) {
            put(body, keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    private static JSONObject put(JSONObject body, String key, Object value) {
        try {
            // putOpt stores nothing when the value is null, which is how null fields disappear
            // from the body.
            body.putOpt(key, value);
        } catch (JSONException ignored) {
        }
        return body;
    }

    private static String encode(String value) {
        try {
            // URLEncoder does form encoding, so "A B&C" becomes "A+B%26C". UTF-8 is always
            // supported, so the catch below is not reached in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
