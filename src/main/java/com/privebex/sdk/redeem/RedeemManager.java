package com.privebex.sdk.redeem;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/**
 * Redeems codes with the server and reports the result as a RedeemResult event
 * {ok, code, errorCode, message, reward}, published on the main thread. The last result is kept in
 * the preferences under last_redeem_result.
 */
public final class RedeemManager {
    private final EventDispatcher dispatcher;
    private final BusinessGateway gateway;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;

    public RedeemManager(CommonSdkConfig config, EventDispatcher dispatcher, BusinessGateway gateway,
                         SdkPreferences prefs, TelemetryManager telemetry) {
        this.dispatcher = dispatcher;
        this.gateway = gateway;
        this.prefs = prefs;
        this.telemetry = telemetry;
    }

    /** A null or blank code is refused here, without a server call. */
    public void redeemCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            publish(false, "", "REDEEM_CODE_INVALID", "redeem code is empty", new JSONObject());
            return;
        }
        try {
            gateway.redeemCode(code, result -> publish(result.ok, code, result.errorCode,
                    result.message == null ? "" : result.message, reward(result)));
        } catch (RuntimeException e) {
            SdkLogger.e("redeem request failed", e);
            publish(false, code, "NETWORK_ERROR", "redeem request failed", new JSONObject());
        }
    }

    /** The reward as the server gave it; an empty object when it gave none. */
    private static Object reward(BusinessResult result) {
        Object reward = result.ok ? result.data.opt("reward") : null;
        return reward == null ? new JSONObject() : reward;
    }

    private void publish(boolean ok, String code, String errorCode, String message, Object reward) {
        Json.Obj payload = Json.object().put("ok", ok).put("code", code).put("errorCode", errorCode)
                .put("message", message).put("reward", reward);
        prefs.putString("last_redeem_result", payload.toString());
        telemetry.trackBuiltIn("sdk_redeem_result", Json.object().put("result", ok ? "redeemed" : "failed")
                .put("error_code", errorCode));
        MainThreadExecutor.post(() -> dispatcher.emit("RedeemResult", payload));
    }
}
