package com.privebex.sdk.telemetry;

import android.content.Context;

import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.HttpTransport;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues telemetry events and uploads them in batches off the main thread. Queue and upload work
 * runs one task at a time on the io executor, in call order, so a flush sees every event tracked
 * before it. Events leave the queue only once the server has taken them.
 */
public final class TelemetryManager {
    public interface ApplicationContextProvider { Context get(); }

    private static final int BATCH_SIZE = 20;

    private final CommonSdkConfig config;
    private final HttpTransport transport;
    private final TelemetryQueueStore queue;
    private final SessionStore sessionStore;
    private final ArrayDeque<Runnable> work = new ArrayDeque<>();
    private boolean draining;
    private volatile ApplicationContextProvider contextProvider;

    public TelemetryManager(CommonSdkConfig config, EventDispatcher dispatcher, HttpTransport transport,
                            TelemetryQueueStore queue, SdkPreferences prefs, SessionStore sessionStore) {
        this.config = config;
        this.transport = transport;
        this.queue = queue;
        this.sessionStore = sessionStore;
    }

    public void setApplicationContextProvider(ApplicationContextProvider provider) { contextProvider = provider; }

    /** Host event; a blank name is dropped and params that are not a JSON object become {}. */
    public void track(String eventName, String paramsJson) {
        enqueue(eventName, Json.parseObj(paramsJson));
    }

    public void trackBuiltIn(String eventName, Json.Obj params) {
        enqueue(eventName, Json.parseObj(params == null ? null : params.toString()));
    }

    /** status is the HTTP status, -1 when unknown. */
    public void trackTransportError(String endpoint, String errorCode, int status) {
        trackBuiltIn("sdk_transport_error", Json.object().put("endpoint", endpoint)
                .put("error_code", errorCode).put("status", status));
    }

    /** Uploads now when forced, otherwise once a full batch is queued. */
    public void maybeFlush(boolean force) {
        submit(() -> { if (force || queue.count() >= BATCH_SIZE) upload(); });
    }

    public void flushTelemetry() { maybeFlush(true); }

    private void enqueue(String eventName, JSONObject params) {
        if (eventName == null || eventName.trim().isEmpty()) { SdkLogger.w("telemetry event without a name dropped"); return; }
        String userId = sessionStore.getUserId();
        String event = Json.object().put("name", eventName).put("params", params)
                .put("time", System.currentTimeMillis())
                .put("user_id", userId == null ? "" : userId)
                .put("app_id", appId()).toString();
        submit(() -> queue.enqueue(event));
        maybeFlush(false);
    }

    /** A blank config app id falls back to the package name. */
    private String appId() {
        if (!config.appId.isEmpty()) return config.appId;
        ApplicationContextProvider provider = contextProvider;
        Context context = provider == null ? null : provider.get();
        return context == null ? "" : context.getPackageName();
    }

    /** Runs on the io executor; stops at the first batch the server does not take. */
    private void upload() {
        while (true) {
            List<TelemetryQueueStore.Entry> batch = queue.peek(BATCH_SIZE);
            if (batch.isEmpty()) return;
            JSONArray events = new JSONArray();
            for (TelemetryQueueStore.Entry entry : batch) events.put(Json.parseObj(entry.json));
            ApiResponse r = transport.request("POST", config.serverBaseUrl + "/telemetry/batch",
                    Collections.singletonMap("X-App-Id", appId()),
                    new JSONObject(Collections.singletonMap("events", events)));
            if (!r.ok) { SdkLogger.w("telemetry upload failed: " + (r.errorCode.isEmpty() ? r.httpStatus : r.errorCode)); return; }
            queue.removeThrough(batch.get(batch.size() - 1).id);
        }
    }

    private void submit(Runnable task) {
        synchronized (work) {
            work.add(task);
            if (draining) return;
            draining = true;
        }
        MainThreadExecutor.io(this::drain);
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (work) {
                task = work.poll();
                if (task == null) { draining = false; return; }
            }
            try { task.run(); } catch (RuntimeException e) { SdkLogger.e("telemetry task failed", e); }
        }
    }
}
