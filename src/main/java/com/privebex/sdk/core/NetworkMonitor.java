package com.privebex.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Calls back on the main thread when the network becomes available again after it was lost, or
 * after there was none at registration.
 */
public final class NetworkMonitor {
    public interface Registration { void unregister(); }

    private NetworkMonitor() {
    }

    /** Never null: without a ConnectivityManager or its permission the registration does nothing. */
    public static Registration register(Context context, Runnable onRestored) {
        final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return () -> { };
        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            private volatile boolean lost;

            @Override public void onAvailable(Network network) {
                if (!lost) return;
                lost = false;
                MainThreadExecutor.post(onRestored);
            }

            @Override public void onLost(Network network) { lost = true; }
        };
        try {
            if (manager.getActiveNetwork() == null) callback.onLost(null);
            manager.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            SdkLogger.e("network callback registration failed", e);
            return () -> { };
        }
        return () -> {
            try { manager.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) { }
        };
    }
}
