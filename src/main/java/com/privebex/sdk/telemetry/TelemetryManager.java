package com.privebex.sdk.telemetry;

import android.content.Context;

import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.net.HttpTransport;

/** Queues telemetry events and uploads them in batches off the main thread. */
public final class TelemetryManager {
    public interface ApplicationContextProvider { Context get(); }

    public TelemetryManager(CommonSdkConfig config, EventDispatcher dispatcher, HttpTransport transport,
                            TelemetryQueueStore queue, SdkPreferences prefs, SessionStore sessionStore) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void setApplicationContextProvider(ApplicationContextProvider provider) { }
    public void track(String eventName, String paramsJson) { }
    public void trackBuiltIn(String eventName, Json.Obj params) { }
    public void trackTransportError(String endpoint, String errorCode, int status) { }
    public void maybeFlush(boolean force) { }
    public void flushTelemetry() { }
}
