package com.privebex.sdk.core;

import android.app.Activity;

import java.lang.reflect.Method;

/** Bridge to the optional UI module, found by reflection; every call is a no-op without it. */
public final class UiModuleBridge {
    public interface ConnectivityUiListener { void onConnectivitySnapshot(String snapshotJson); }

    private static final String UI_MODULE = "com.privebex.sdk.ui.PriveBexSdkUi";
    private static volatile ConnectivityUiListener connectivityUiListener;

    private UiModuleBridge() {
    }

    public static boolean isUiModuleAvailable() {
        return uiModule() != null;
    }

    /** Points the connectivity snapshots at the UI module; without the module nothing changes. */
    public static void ensureConnectivityUiListener() {
        if (uiModule() == null) return;
        setConnectivityUiListener(snapshotJson -> call("onConnectivitySnapshot", String.class, snapshotJson));
    }

    public static void onActivityAttached(Activity activity) { call("onActivityAttached", Activity.class, activity); }
    public static void onActivityDetached(Activity activity) { call("onActivityDetached", Activity.class, activity); }

    public static void publishConnectivitySnapshot(String snapshotJson) {
        ConnectivityUiListener listener = connectivityUiListener;
        if (listener != null) listener.onConnectivitySnapshot(snapshotJson);
    }

    public static void setConnectivityUiListener(ConnectivityUiListener listener) { connectivityUiListener = listener; }

    private static Class<?> uiModule() {
        try {
            return Class.forName(UI_MODULE);
        } catch (Throwable absent) {
            return null;
        }
    }

    /** Calls a public static one-argument method of the module; a missing module or method, or its failure, is ignored. */
    private static void call(String name, Class<?> type, Object argument) {
        Class<?> module = uiModule();
        if (module == null) return;
        try {
            Method method = module.getMethod(name, type);
            method.invoke(null, argument);
        } catch (Throwable e) {
            SdkLogger.w("ui module call failed: " + name + " " + e.getClass().getSimpleName());
        }
    }
}
