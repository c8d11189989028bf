package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.telemetry.TelemetryManager;

/** Turns dispatcher events into telemetry, with the init and ready context. */
public final class TelemetryEventMapper implements PriveBexSdkListener {
    public TelemetryEventMapper(TelemetryManager telemetry) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void setInitContext(String transportName, boolean uiEnabled) { }
    public void setReadyContext(boolean canUsePayments, String cloudState) { }
    @Override public void onEvent(String eventName, String payloadJson) { }
}
