/*
 * Walks the bridge API once, in order, and prints each event and return value instead of
 * asserting. It seeds products and a redeem code on the server and in PlayStoreStandIn. It then
 * initializes with the built-in UI and bootstraps through legal acceptance and interactive login
 * to READY. After that it runs the catalog, purchases, cloud saves, redeem, telemetry, lifecycle
 * calls and sign-out with restart. The listener keeps the newest stage payload, which waitFor
 * polls, while idle and waitFor play Unity's frame loop by running the main looper.
 */
package com.velveno.gp.example;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.privebex.gamecenter.GameCenterStubServer;
import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: plays Unity's part under Robolectric, the Android host here. It starts the game-center
 * stand-in, then drives the SDK through the Unity bridge the way the game does and prints every event
 * and every value that comes back. Run it with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Volatile, so a write from whatever thread calls the listener is seen by the polling loop.
     */
    private volatile String stage = "";

    @Test
    public void playUnity() {
        GameCenterStubServer server = GameCenterStubServer.start();
        // What the game's back office and the Play Console hold for this app.
        server.seedProduct("gems_100", "0.99", "{\"gems\":100}");
        server.seedProduct("remove_ads", "2.99", "{\"ads\":false}");
        server.seedRedeemCode("WELCOME", "{\"gems\":50}");
        PlayStoreStandIn.seedProduct("gems_100", 990_000, "USD");
        PlayStoreStandIn.seedProduct("remove_ads", 2_990_000, "USD");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriveBexSdkUnityBridge bridge = new PriveBexSdkUnityBridge();
        // SdkLog events are left out of the printout; stage keeps the raw JSON payload, so the
        // waits match stage names with contains.
        bridge.attachUnity((name, json) -> {
            if (!"SdkLog".equals(name)) System.out.println("event " + name + " " + json);
            if ("BootstrapStageChanged".equals(name)) stage = json;
        });

        // Built by string concatenation around the server's base URL, with uiEnabled set so the
        // built-in UI calls below run with it on.
        String config = "{\"serverBaseUrl\":\"" + server.baseUrl() + "\",\"appId\":\"velveno\","
                + "\"googleServerClientId\":\"1234-velveno.apps.googleusercontent.com\",\"uiEnabled\":true}";
        bridge.initialize(activity, config);
        bridge.setSnapshotProvider(new Game());
        print("installBuiltinUi", bridge.installBuiltinUi());
        print("getUiConfiguration", PriveBexSdk.getUiConfiguration());
        PriveBexSdk.showTip("Welcome to Velveno");

        bridge.bootstrap();
        waitFor(() -> stage.contains("AWAITING_LEGAL_ACCEPTANCE"));
        // Printed both before and after acceptance, so the output shows both values of the terms
        // flag.
        print("hasAcceptedCurrentTerms", PriveBexSdk.hasAcceptedCurrentTerms());
        bridge.acceptLegalDocuments();
        waitFor(() -> stage.contains("AWAITING_INTERACTIVE_LOGIN"));
        bridge.loginInteractive();
        waitFor(() -> stage.contains("READY"));
        print("hasAcceptedCurrentTerms", PriveBexSdk.hasAcceptedCurrentTerms());
        print("isSignedIn", bridge.isSignedIn());
        print("getUserId", bridge.getUserId());
        print("getDisplayName", bridge.getDisplayName());

        // A one-slot array lets the lambda store the answer, because captured locals must be
        // effectively final.
        String[] catalog = new String[1];
        bridge.requestStoreCatalog("shop", (requestId, json) -> catalog[0] = requestId + " " + json);
        waitFor(() -> catalog[0] != null);
        print("requestStoreCatalog", catalog[0]);

        bridge.registerConsumableProducts("[{\"productId\":\"gems_100\",\"productKind\":\"consumable\"}]");
        print("canUsePayments", bridge.canUsePayments());
        print("getLocalizedProductPrice", bridge.getLocalizedProductPrice("gems_100"));
        // No payNextPurchase is queued, so neither purchase is paid; idling only lets their events
        // arrive and print.
        bridge.startPurchase("gems_100");
        idle();
        print("startConsumablePurchase", bridge.startConsumablePurchase("order_42", "gems_100"));
        idle();

        bridge.markCloudDirty("level_up");
        bridge.saveCloudNow("checkpoint");
        idle();
        print("checkpointCloudLocal", bridge.checkpointCloudLocal());
        print("getCachedRemoteSnapshot", bridge.getCachedRemoteSnapshot());

        bridge.redeemCode("WELCOME");
        idle();
        bridge.trackEvent("level_complete", "{\"level\":3}");
        bridge.flushTelemetry();
        idle();
        print("telemetry events the server holds", server.telemetryEvents().size());
        print("getConnectivityStatus", PriveBexSdk.getConnectivityStatus());

        // Pause, stop and resume follow the order an activity passes through when it goes to the
        // background and comes back.
        bridge.requestBootstrapExit("user");
        idle();
        bridge.onHostPause();
        bridge.onHostStop();
        bridge.onHostResume();
        idle();
        print("signOutAndRestart", bridge.signOutAndRestart());
        // Robolectric records the activity started by the restart, and getNextStartedActivity
        // returns that intent.
        print("restarted into", Shadows.shadowOf(activity).getNextStartedActivity());
        bridge.onHostDestroy();
        // Called after onHostDestroy, so the printed value shows how the call behaves once the
        // host is gone.
        print("restartApplication", bridge.restartApplication());
        server.stop();
    }

    /** The game's whole state is one JSON text. */
    private static final class Game implements PriveBexSdkUnityBridge.UnitySnapshotProvider {
        private String state = "{\"progress\":3}";
        @Override public String buildSnapshot() { return state; }
        @Override public boolean tryApplySnapshot(String current, String snapshot) { state = snapshot; return true; }
        @Override public void applySnapshot(String snapshot) { state = snapshot; }
        @Override public String migrateSnapshot(String snapshot) { return snapshot; }
        /**
         * Only a snapshot that contains progress counts as data worth saving.
         */
        @Override public boolean hasPersistableData(String snapshot) { return snapshot.contains("progress"); }
    }

    private static void print(String call, Object value) {
        System.out.println(call + " -> " + value);
    }

    /** Unity's frame loop: runs what the SDK posted to the main thread, for a moment. */
    private static void idle() {
        // Fifty rounds of idling and a 10 ms sleep give background work about half a second to
        // post its results.
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of 10 ms, about ten seconds, then one last check before failing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        if (!condition.getAsBoolean()) throw new IllegalStateException("the SDK did not get there");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
