package com.privebex.sdk.core;

import android.app.Activity;

/** Bridge to the optional UI module, found by reflection; every call is a no-op without it. */
public final class UiModuleBridge {
    public interface ConnectivityUiListener { void onConnectivitySnapshot(String snapshotJson); }

    private UiModuleBridge() {
    }

    public static boolean isUiModuleAvailable() { // TODO(skeleton): replaced by the owner of this type
        return false; }
    public static void ensureConnectivityUiListener() { }
    public static void onActivityAttached(Activity activity) { }
    public static void onActivityDetached(Activity activity) { }
    public static void publishConnectivitySnapshot(String snapshotJson) { }
    public static void setConnectivityUiListener(ConnectivityUiListener listener) { }
}
