package com.privebex.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;

import com.privebex.gamecenter.GameCenterStubServer;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;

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
                out.add(Json_parse(event[1]));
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
        List<JSONObject> stages = events("BootstrapStageChanged");
        return stages.isEmpty() ? "" : stages.get(stages.size() - 1).optString("stage");
    }

    public void awaitStage(String stage) {
        await(() -> stage.equals(stage()));
    }

    /** From a fresh start: bootstrap(), legal acceptance and interactive login, then waits for READY. */
    public void bootstrapToReady() {
        bridge.bootstrap();
        awaitStage("AWAITING_LEGAL_ACCEPTANCE");
        bridge.acceptLegalDocuments();
        awaitStage("AWAITING_INTERACTIVE_LOGIN");
        bridge.loginInteractive();
        awaitStage("READY");
    }

    /** The catalog's gems_100 ({"gems":100}, $0.99) and remove_ads on Play and the server. */
    public void seedProducts() {
        com.android.billingclient.api.PlayStoreStandIn.seedProduct("gems_100", 990_000, "USD");
        com.android.billingclient.api.PlayStoreStandIn.seedProduct("remove_ads", 2_990_000, "USD");
        server.seedProduct("gems_100", "0.99", "{\"gems\":100}");
        server.seedProduct("remove_ads", "2.99", "{\"ads\":false}");
    }

    /** Shuts the SDK down, forgets the events, and inits and bootstraps again with the stored session. */
    public void restartToReady() {
        PriveBexSdk.shutdown();
        events.clear();
        init();
        bridge.bootstrap();
        awaitStage("READY");
    }

    public List<String> names() {
        List<String> out = new ArrayList<>();
        for (String[] event : events) {
            out.add(event[0]);
        }
        return out;
    }

    private static JSONObject Json_parse(String json) {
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
