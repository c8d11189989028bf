package com.privebex.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.privebex.gamecenter.GameCenterStubServer;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Plays the Unity host in tests: the server stand-in, an activity and the bridge with a recording listener. */
public final class TestHost implements AutoCloseable {
    public final GameCenterStubServer server = GameCenterStubServer.start();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final PriveBexSdkUnityBridge bridge = new PriveBexSdkUnityBridge();
    /** Every event the Unity listener received, as {name, payload}. */
    public final List<String[]> events = new CopyOnWriteArrayList<>();

    public TestHost() {
        bridge.attachUnity((name, json) -> events.add(new String[] {name, json}));
    }

    /** A valid config pointing at the server stand-in, with the given keys put over it. */
    public String config(Object... keyValues) {
        try {
            JSONObject json = new JSONObject()
                    .put("serverBaseUrl", server.baseUrl())
                    .put("appId", "velveno-test")
                    .put("googleServerClientId", "1234-test.apps.googleusercontent.com")
                    .put("timeoutSeconds", 2);
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            return json.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void init(Object... keyValues) {
        bridge.initialize(activity, config(keyValues));
    }

    /** Runs what is queued on the main looper. */
    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time; events: " + names());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Payloads of the named event, oldest first. */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new ArrayList<>();
        for (String[] event : events) {
            if (event[0].equals(name)) {
                out.add(parseObject(event[1]));
            }
        }
        return out;
    }

    /** Waits for the named event and returns its newest payload. */
    public JSONObject awaitEvent(String name) {
        await(() -> !events(name).isEmpty());
        List<JSONObject> found = events(name);
        return found.get(found.size() - 1);
    }

    /** The stage of the newest BootstrapStageChanged event, or "". */
    public String stage() {
        return last("BootstrapStageChanged", "stage");
    }

    public void awaitStage(String stage) {
        await(() -> stage.equals(stage()));
    }

    /** The catalog's gems_100 ({"gems":100}, $0.99) and remove_ads on Play and the server. */
    public void seedProducts() {
        com.android.billingclient.api.PlayStoreStandIn.seedProduct("gems_100", 990_000, "USD");
        com.android.billingclient.api.PlayStoreStandIn.seedProduct("remove_ads", 2_990_000, "USD");
        server.seedProduct("gems_100", "0.99", "{\"gems\":100}");
        server.seedProduct("remove_ads", "2.99", "{\"ads\":false}");
    }

    /** Buys the product through the bridge with the next purchase paid; returns the verified order's key. */
    public String buyVerified(String productId) throws Exception {
        com.android.billingclient.api.PlayStoreStandIn.payNextPurchase();
        bridge.startPurchase(productId);
        return awaitEvent("PurchaseVerified").getString("transactionKey");
    }

    /** Shuts the SDK down, then inits and bootstraps again with the stored session. */
    public void restartToReady() {
        PriveBexSdk.shutdown();
        init();
        toReady();
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        for (String[] event : events) {
            out.add(event[0]);
        }
        return out;
    }

    /** The key of the newest payload of the named event, "" without one. */
    public String last(String name, String key) {
        List<JSONObject> found = events(name);
        return found.isEmpty() ? "" : found.get(found.size() - 1).optString(key);
    }

    /** Bootstraps to READY, accepting the legal documents and signing in when asked; clears the recorded events first. */
    public void toReady() {
        events.clear();
        bridge.bootstrap();
        await(() -> {
            String stage = stage();
            if (stage.equals("AWAITING_LEGAL_ACCEPTANCE")) bridge.acceptLegalDocuments();
            if (stage.equals("AWAITING_INTERACTIVE_LOGIN")) bridge.loginInteractive();
            return stage.equals("READY");
        });
    }

    /** Clears what uninstalling the app would: preferences, files, no-backup files and databases. */
    public void clearAppData() {
        Context context = activity.getApplicationContext();
        List<String> prefs = new ArrayList<>(List.of("chsdk_prefs"));
        String[] files = new File(context.getDataDir(), "shared_prefs").list();
        for (String file : files == null ? new String[0] : files) prefs.add(file.replace(".xml", ""));
        for (String name : prefs) context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        for (String db : context.databaseList()) context.deleteDatabase(db);
        deleteTree(context.getFilesDir());
        deleteTree(context.getNoBackupFilesDir());
    }

    private static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
            child.delete();
        }
    }

    /** A game whose whole state is one JSON text; it holds data once that has a key. */
    public static final class Game implements PriveBexSdkUnityBridge.UnitySnapshotProvider {
        public volatile String state = "{}";
        @Override public String buildSnapshot() { return state; }
        @Override public boolean tryApplySnapshot(String current, String snapshot) { state = snapshot; return true; }
        @Override public void applySnapshot(String snapshot) { state = snapshot; }
        @Override public String migrateSnapshot(String snapshot) { return snapshot; }
        @Override public boolean hasPersistableData(String snapshot) { return parseObject(snapshot).length() > 0; }
    }

    private static JSONObject parseObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalStateException(json, e);
        }
    }

    @Override
    public void close() {
        PriveBexSdk.shutdown();
        server.stop();
        com.android.billingclient.api.PlayStoreStandIn.reset();
        androidx.credentials.CredentialManager.reset();
        com.privebex.sdk.ui.PriveBexSdkUi.reset();
    }
}
