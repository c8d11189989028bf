package com.privebex.sdk.net;

import org.json.JSONObject;

/**
 * One HTTP call's result, read from the envelope {code, message, data, error_code}. ok means HTTP 200
 * and business code 0. httpStatus 0 means no response arrived.
 */
public final class ApiResponse {
    public final boolean ok;
    public final int httpStatus;
    public final int code;
    public final String message;
    public final String errorCode;
    public final JSONObject data;

    public ApiResponse(int httpStatus, int code, String message, String errorCode, JSONObject data) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.ok = httpStatus == 200 && code == 0;
        this.message = message == null ? "" : message;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.data = data == null ? new JSONObject() : data;
    }

    /** Network failures, HTTP 408, 429 and 5xx; never a business error inside an HTTP 200. */
    public boolean retryable() {
        return httpStatus == 0 || httpStatus == 408 || httpStatus == 429 || httpStatus >= 500;
    }
}
