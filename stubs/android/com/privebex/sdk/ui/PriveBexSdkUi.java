// Stand-in for the optional built-in UI module (the separate chgamesdk-ui artifact), which the SDK
// finds by reflection: install() registers a UI delegate that draws nothing and records and logs what
// it would show, as "method:argument" lines that tests read through shown().
package com.privebex.sdk.ui;

import android.app.Activity;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PriveBexSdkUi {
    private static final List<String> shown = new CopyOnWriteArrayList<>();
    private static volatile Activity activity;

    private PriveBexSdkUi() {
    }

    public static void install() {
        PriveBexSdk.setUiDelegate(new PriveBexSdkUiDelegate() {
            @Override public void showTip(String message) { show("showTip", message); }
            @Override public void showBootstrapError(String errorJson) { show("showBootstrapError", errorJson); }
            @Override public void showLegalAgreement(String legalJson) { show("showLegalAgreement", legalJson); }
            @Override public void showLoginPrompt(String loginJson) { show("showLoginPrompt", loginJson); }
            @Override public void showPaymentProcessing(boolean visible, String messageKey) {
                show("showPaymentProcessing", visible + "," + messageKey);
            }
        });
    }

    /** Called by the Unity bridge when init fails. */
    public static void showStartupError(Activity host, String errorJson) { show("showStartupError", errorJson); }

    public static void onActivityAttached(Activity host) { activity = host; }

    public static void onActivityDetached(Activity host) { if (activity == host) activity = null; }

    public static void onConnectivitySnapshot(String snapshotJson) { show("connectivity", snapshotJson); }

    /** What the module would have shown, oldest first. */
    public static List<String> shown() { return new ArrayList<>(shown); }

    /** The activity the module would draw on, or null. */
    public static Activity activity() { return activity; }

    /** Test hook: forgets what was shown and the activity. */
    public static void reset() {
        shown.clear();
        activity = null;
    }

    private static void show(String what, String argument) {
        shown.add(what + ":" + argument);
        SdkLogger.i("ui module would show " + what);
    }
}
