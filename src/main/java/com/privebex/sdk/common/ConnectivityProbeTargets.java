package com.privebex.sdk.common;

/** What the connectivity probe checks: the server base URL, for this app id. */
public final class ConnectivityProbeTargets {
    public final String appId;
    public final String serverBaseUrl;

    public ConnectivityProbeTargets(String appId, String serverBaseUrl) {
        this.appId = appId;
        this.serverBaseUrl = serverBaseUrl;
    }
}
