package com.privebex.sdk.core;

import org.json.JSONObject;

/** While started, probes the server and pushes snapshots to its sink. */
public final class AppConnectivityMonitor {
    public interface Sink { void onSnapshot(Snapshot snapshot); }

    public static final class Snapshot {
        public JSONObject toJson() { return new JSONObject(); }
        public String toJsonString() { return toJson().toString(); }
    }

    public AppConnectivityMonitor(String serverBaseUrl, String appId) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void setSink(Sink sink) { }
    public void start() { }
    public void stop() { }
    public Snapshot snapshot() { return new Snapshot(); }
}
