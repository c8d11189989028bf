package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.HttpTransport;

import java.util.Collections;

/**
 * While started, probes GET {serverBaseUrl}/probe on the io executor every few seconds and pushes
 * each result to its sink from that thread. stop() drops probes still in flight.
 */
public final class AppConnectivityMonitor {
    public interface Sink { void onSnapshot(Snapshot snapshot); }

    private static final int PROBE_TIMEOUT_MS = 5000;
    private static final long PROBE_INTERVAL_MS = 5000;

    /** One probe result; state is UNKNOWN before the first probe, then ONLINE or OFFLINE. */
    public static final class Snapshot {
        public final String state;
        public final String errorCode;
        public final long latencyMs;
        public final long serverTime;
        public final long checkedAt;

        Snapshot(String state, String errorCode, long latencyMs, long serverTime, long checkedAt) {
            this.state = state;
            this.errorCode = errorCode;
            this.latencyMs = latencyMs;
            this.serverTime = serverTime;
            this.checkedAt = checkedAt;
        }

        public Json.Obj toJson() {
            return Json.object().put("state", state)
                    .put("errorCode", errorCode).put("latencyMs", latencyMs).put("serverTime", serverTime)
                    .put("checkedAt", checkedAt);
        }
        public String toJsonString() { return toJson().toString(); }
    }

    private final String serverBaseUrl;
    private final String appId;
    private final HttpTransport transport = new HttpTransport(PROBE_TIMEOUT_MS);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Sink sink;
    private volatile Snapshot current = new Snapshot("UNKNOWN", "", 0, 0, 0);
    private boolean running;
    private long generation;

    public AppConnectivityMonitor(String serverBaseUrl, String appId) {
        this.serverBaseUrl = serverBaseUrl == null ? "" : serverBaseUrl;
        this.appId = appId == null ? "" : appId;
    }

    public void setSink(Sink sink) { this.sink = sink; }

    /** Starts probing at once; a second start while running does nothing. */
    public synchronized void start() {
        if (running) return;
        running = true;
        probe(++generation);
    }

    public synchronized void stop() {
        running = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
    }

    public Snapshot snapshot() { return current; }

    private synchronized boolean isCurrent(long probeGeneration) { return running && probeGeneration == generation; }

    private void probe(long probeGeneration) {
        MainThreadExecutor.io(() -> {
            if (!isCurrent(probeGeneration)) return;
            long started = System.currentTimeMillis();
            ApiResponse r = transport.request("GET", serverBaseUrl + "/probe",
                    Collections.singletonMap("X-App-Id", appId), null);
            long now = System.currentTimeMillis();
            Snapshot snapshot = r.ok
                    ? new Snapshot("ONLINE", "", now - started, r.data.optLong("time", 0), now)
                    : new Snapshot("OFFLINE", r.errorCode.isEmpty() ? "NETWORK_ERROR" : r.errorCode, now - started, 0, now);
            synchronized (this) {
                if (!isCurrent(probeGeneration)) return;
                current = snapshot;
                handler.postDelayed(() -> { if (isCurrent(probeGeneration)) probe(probeGeneration); }, PROBE_INTERVAL_MS);
            }
            Sink target = sink;
            if (target != null) target.onSnapshot(snapshot);
        });
    }
}
