/*
 * Performs a single HttpURLConnection exchange and folds every outcome into an ApiResponse. A 200
 * reply is parsed as the JSON envelope, and any other status becomes an HTTP_<status> error with
 * the body ignored. I/O and runtime failures become status 0 with NETWORK_ERROR. The connection is
 * disconnected in every case.
 */
package com.privebex.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Blocking JSON-over-HTTP calls; never throws: a network failure is httpStatus 0. */
public final class HttpTransport {
    private final int timeoutMillis;

    public HttpTransport(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** body null sends no body. The response envelope {code, message, data, error_code} is parsed. */
    public ApiResponse request(String method, String url, Map<String, String> headers, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // Accept is set before the caller's headers, so a caller header can replace it.
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Content-Type is set after the caller's headers and overrides any value they
                // gave.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and above the error stream is read instead. It can be null,
            // which gives empty text.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);
            // Any status other than 200, including 201 or a redirect, gives business code -1, so
            // ok is false.
            if (status != 200) {
                return new ApiResponse(status, -1, "HTTP " + status, "HTTP_" + status, null);
            }
            JSONObject envelope;
            try {
                envelope = new JSONObject(text);
            } catch (JSONException e) {
                // A 200 reply whose body is not a JSON object keeps its status but fails as
                // RESPONSE_INVALID.
                return new ApiResponse(status, -1, "response is not JSON", "RESPONSE_INVALID", null);
            }
            // A missing "code" reads as -1, so a 200 envelope without a code is not ok.
            return new ApiResponse(status, envelope.optInt("code", -1), envelope.optString("message", ""),
                    envelope.optString("error_code", ""), envelope.optJSONObject("data"));
        } catch (IOException | RuntimeException e) {
            // A timeout or a bad URL lands here. The message is only the exception's class name,
            // such as SocketTimeoutException.
            return new ApiResponse(0, -1, e.getClass().getSimpleName(), "NETWORK_ERROR", null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Bytes are collected in full before decoding, so a UTF-8 character split across two
            // 8192-byte reads is still decoded correctly.
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
