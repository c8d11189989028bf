/*
 * Packs purchase results into JSON strings and reads them back into an immutable value object.
 * Both builders write a shared base of transactionKey, source "purchase", authority mode,
 * productId and createdAt. They then add the fields for the DIRECT_GAMECENTER or GAME_SERVER_PROXY
 * mode. parse accepts either shape and leaves rewardJson, grantId and projection null when their
 * keys are absent.
 */
package com.privebex.sdk;

import com.privebex.sdk.core.Json;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseResult {
    private final String sourceEvent;
    private final String transactionKey;
    private final String source;
    private final String authorityMode;
    private final String productId;
    private final String rewardJson;
    private final String grantId;
    private final String projectionJson;
    private final String clientPurchaseId;
    private final String orderNo;
    private final String orderId;
    private final long createdAt;

    /**
     * Parameter order differs from field order: orderId and createdAt come before clientPurchaseId
     * and orderNo, matching the call in parse.
     */
    private PurchaseResult(String sourceEvent, String transactionKey, String source, String authorityMode,
                           String productId, String rewardJson, String grantId, String projectionJson,
                           String orderId, long createdAt, String clientPurchaseId, String orderNo) {
        this.sourceEvent = sourceEvent;
        this.transactionKey = transactionKey;
        this.source = source;
        this.authorityMode = authorityMode;
        this.productId = productId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.orderId = orderId;
        this.clientPurchaseId = clientPurchaseId;
        this.orderNo = orderNo;
        this.createdAt = createdAt;
    }

    /**
     * Throws IllegalArgumentException for a null or empty payload, text that is not a JSON object,
     * or a missing or empty transactionKey; the JSONException is not kept as cause.
     */
    public static PurchaseResult parse(String sourceEvent, String payloadJson) {
        if (payloadJson == null || payloadJson.isEmpty()) {
            throw new IllegalArgumentException("payloadJson is empty");
        }
        JSONObject obj;
        try {
            obj = new JSONObject(payloadJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("payloadJson is not a valid JSON object");
        }
        String key = obj.optString("transactionKey", "");
        if (key.isEmpty()) {
            throw new IllegalArgumentException("transactionKey missing");
        }
        // Plain fields fall back to empty strings, source to purchase and createdAt to 0. A proxy
        // payload always writes grantId, so it parses to an empty grantId, while a direct payload
        // parses to a null one. A projection object is re-serialized to a string; any other
        // projection value is read with optString.
        return new PurchaseResult(
                sourceEvent,
                key,
                obj.optString("source", "purchase"),
                obj.optString("authorityMode", ""),
                obj.optString("productId", ""),
                obj.has("rewardJson") ? obj.optString("rewardJson", "") : null,
                obj.has("grantId") ? obj.optString("grantId", "") : null,
                obj.has("projection")
                        ? (obj.optJSONObject("projection") != null ? obj.optJSONObject("projection").toString() : obj.optString("projection", ""))
                        : null,
                obj.optString("orderId", ""),
                obj.optLong("createdAt", 0L),
                obj.optString("clientPurchaseId", ""),
                obj.optString("orderNo", ""));
    }

    /** Builds the purchase payload for the DIRECT_GAMECENTER authority mode. */
    public static String buildDirectPayload(String transactionKey, String productId, String rewardJson,
                                            String orderId, long createdAt) {
        // Delegates with empty clientPurchaseId and orderNo.
        return buildDirectPayload(transactionKey, productId, rewardJson, orderId, createdAt, "", "");
    }

    public static String buildDirectPayload(String transactionKey, String productId, String rewardJson,
                                            String orderId, long createdAt,
                                            String clientPurchaseId, String orderNo) {
        // rewardJson is written as a string, not a nested object, and defaults to {}. A null or
        // empty orderId is handed to putOpt as null. transactionKey is not checked, so an empty
        // key builds a payload that parse rejects.
        return basePayload(transactionKey, "purchase", "DIRECT_GAMECENTER", productId, createdAt)
                .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId)
                .put("orderNo", orderNo == null ? "" : orderNo)
                .put("rewardJson", rewardJson == null ? "{}" : rewardJson)
                .putOpt("orderId", orderId == null || orderId.isEmpty() ? null : orderId)
                .toString();
    }

    /** Builds the purchase payload for the GAME_SERVER_PROXY authority mode. */
    public static String buildProxyPayload(String transactionKey, String productId, String grantId,
                                           String projectionJson, long createdAt) {
        return buildProxyPayload(transactionKey, productId, grantId, projectionJson, createdAt, "");
    }

    public static String buildProxyPayload(String transactionKey, String productId, String grantId,
                                           String projectionJson, long createdAt,
                                           String clientPurchaseId) {
        // grantId and clientPurchaseId are always written, with null becoming empty.
        Json.Obj obj = basePayload(
                        transactionKey,
                        "purchase",
                        "GAME_SERVER_PROXY",
                        productId,
                        createdAt)
                .put("grantId", grantId == null ? "" : grantId)
                .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId);
        // projection is parsed with Json.parse and nested as JSON rather than as a string; a null
        // or empty projectionJson omits the key, so parse later returns a null projection.
        if (projectionJson != null && !projectionJson.isEmpty()) {
            obj.put("projection", Json.parse(projectionJson));
        }
        return obj.toString();
    }

    /**
     * A null productId becomes empty; transactionKey, source and authority mode are written as
     * given.
     */
    private static Json.Obj basePayload(String transactionKey, String source, String authorityMode,
                                        String productId, long createdAt) {
        return Json.object()
                .put("transactionKey", transactionKey)
                .put("source", source)
                .put("authorityMode", authorityMode)
                .put("productId", productId == null ? "" : productId)
                .put("createdAt", createdAt);
    }

    public String getSourceEvent() { return sourceEvent; }
    public String getTransactionKey() { return transactionKey; }
    public String getSource() { return source; }
    public String getAuthorityMode() { return authorityMode; }
    public String getProductId() { return productId; }
    public String getRewardJson() { return rewardJson; }
    public String getGrantId() { return grantId; }
    public String getProjectionJson() { return projectionJson; }
    public String getClientPurchaseId() { return clientPurchaseId; }
    public String getOrderNo() { return orderNo; }
    public String getOrderId() { return orderId; }
    public long getCreatedAt() { return createdAt; }
}
