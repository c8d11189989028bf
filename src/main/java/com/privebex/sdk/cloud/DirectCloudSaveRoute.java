/*
 * Runs cloud-save load and save calls on the game-center client through MainThreadExecutor.io and
 * hands each outcome back through MainThreadExecutor.post. Load turns the response into a status
 * string with a value, an update time, an error code and a retry flag; save reports success, error
 * code and retry flag.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;

public final class DirectCloudSaveRoute implements CloudSaveRoute {
    public interface JwtProvider { boolean hasJwt(); }

    private final DirectSdkConfig config;
    private final GameCenterClient client;
    @SuppressWarnings("unused") private final JwtProvider jwtProvider;

    public DirectCloudSaveRoute(DirectSdkConfig config, GameCenterClient client, JwtProvider jwtProvider) {
        this.config = config; this.client = client; this.jwtProvider = jwtProvider;
    }

    @Override public void load(final String key, final LoadCallback callback) {
        MainThreadExecutor.io(new Runnable() { @Override public void run() {
            final ApiResponse r = client.loadGameData(key);
            MainThreadExecutor.post(new Runnable() { @Override public void run() {
                // Application codes are mapped only when the HTTP status is 200. HTTP 200 with
                // code 404 gives NOT_FOUND, while an HTTP 404 status falls through to
                // TRANSPORT_ERROR with r.retryable(). QUERY_ERROR is always marked retryable and
                // AUTH_ERROR never is.
                if (r.ok) callback.onResult("SUCCESS", r.data.optString("value", ""), r.data.optString("updated_at", ""), "", false);
                else if (r.httpStatus == 200 && r.code == 404) callback.onResult("NOT_FOUND", null, "", "", false);
                else if (r.httpStatus == 200 && r.code == 500) callback.onResult("QUERY_ERROR", null, "", "CLOUD_QUERY_FAILED", true);
                else if (r.httpStatus == 200 && (r.code == 401 || r.code == 403)) callback.onResult("AUTH_ERROR", null, "", r.errorCode, false);
                else callback.onResult("TRANSPORT_ERROR", null, "", "CLOUD_TRANSPORT_ERROR", r.retryable());
            }});
        }});
    }

    @Override public void save(final String key, final String value, final SaveCallback callback) {
        MainThreadExecutor.io(new Runnable() { @Override public void run() {
            final ApiResponse r = client.saveGameData(key, value);
            // The error code is empty on success; retryability always comes from the response,
            // even when the call succeeded.
            MainThreadExecutor.post(new Runnable() { @Override public void run() { callback.onResult(r.ok, r.ok ? "" : r.errorCode, r.retryable()); }});
        }});
    }
}
