package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;

/**
 * Turns dispatcher events into telemetry, with the init and ready context. Only init and bootstrap
 * events are mapped: billing, cloud and redeem results are tracked directly where they happen, and
 * SdkLog events are never tracked.
 */
public final class TelemetryEventMapper implements PriveBexSdkListener {
    private final TelemetryManager telemetry;
    private volatile String transportName = "";
    private volatile boolean uiEnabled;
    private volatile Boolean canUsePayments;
    private volatile String cloudState;

    public TelemetryEventMapper(TelemetryManager telemetry) {
        this.telemetry = telemetry;
    }

    public void setInitContext(String transportName, boolean uiEnabled) {
        this.transportName = transportName == null ? "" : transportName;
        this.uiEnabled = uiEnabled;
    }

    public void setReadyContext(boolean canUsePayments, String cloudState) {
        this.cloudState = cloudState == null ? "" : cloudState;
        this.canUsePayments = canUsePayments;
    }

    @Override public void onEvent(String eventName, String payloadJson) {
        JSONObject payload = Json.parseObj(payloadJson);
        String name;
        Json.Obj params;
        if ("OnInitResult".equals(eventName)) {
            name = "sdk_init_result";
            params = Json.object().put("ok", payload.optBoolean("ok")).put("error_code", payload.optString("errorCode"));
        } else if ("BootstrapStageChanged".equals(eventName)) {
            name = "sdk_bootstrap_stage";
            params = Json.object().put("stage", payload.optString("stage")).put("error_code", payload.optString("errorCode"));
        } else if ("BootstrapExitRequested".equals(eventName)) {
            name = "sdk_bootstrap_exit";
            params = Json.object().put("reason", payload.optString("reason"));
        } else {
            return;
        }
        params.put("transport", transportName).put("ui_enabled", uiEnabled);
        // The ready context exists only once READY was reached.
        Boolean payments = canUsePayments;
        if (payments != null) params.put("can_use_payments", payments).put("cloud_state", cloudState);
        telemetry.trackBuiltIn(name, params);
    }
}
