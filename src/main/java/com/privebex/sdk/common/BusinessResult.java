package com.privebex.sdk.common;

import org.json.JSONObject;

/** One server answer. ok means business code 0; errorCode is "" when ok; data is never null. */
public final class BusinessResult {
    public final boolean ok;
    public final int httpStatus;
    public final String errorCode;
    public final String message;
    public final JSONObject data;
    public final boolean retryable;

    public BusinessResult(boolean ok, int httpStatus, String errorCode, String message, JSONObject data,
                          boolean retryable) {
        this.ok = ok;
        this.httpStatus = httpStatus;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.message = message;
        this.data = data == null ? new JSONObject() : data;
        this.retryable = retryable;
    }

    public String getOrderNo() {
        return data.optString("order_no", "");
    }

    public boolean hasGrant() {
        return !getGrantId().isEmpty();
    }

    public String getGrantStatus() {
        return data.optString("grant_status", "");
    }

    public String getGrantId() {
        return data.optString("grant_id", "");
    }

    public JSONObject getProjection() {
        return data.optJSONObject("projection");
    }

    public String getTransactionKey() {
        return data.optString("transaction_key", "");
    }

    public String getOrderId() {
        return data.optString("order_id", "");
    }
}
