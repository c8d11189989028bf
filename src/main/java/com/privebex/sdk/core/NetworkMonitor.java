package com.privebex.sdk.core;

import android.content.Context;

/** Calls back when the network becomes available again. */
public final class NetworkMonitor {
    public interface Registration { void unregister(); }

    private NetworkMonitor() {
    }

    public static Registration register(Context context, Runnable onRestored) {
        // TODO(skeleton): replaced by the owner of this type
        return () -> { };
    }
}
