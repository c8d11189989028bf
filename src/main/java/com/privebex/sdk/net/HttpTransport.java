package com.privebex.sdk.net;

import java.util.Map;

import org.json.JSONObject;

/** Blocking JSON-over-HTTP calls; never throws: a network failure is httpStatus 0. */
public final class HttpTransport {
    private final int timeoutMillis;

    public HttpTransport(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** body null sends no body. The response envelope {code, message, data, error_code} is parsed. */
    public ApiResponse request(String method, String url, Map<String, String> headers, JSONObject body) {
        // TODO(skeleton): replaced by the owner of this type
        return new ApiResponse(0, -1, "", "NETWORK_ERROR", null);
    }
}
