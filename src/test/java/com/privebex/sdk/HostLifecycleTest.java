/*
 * Checks the host lifecycle hooks. onHostStop uploads the dirty snapshot and flushes queued
 * telemetry, onHostResume retries a failed save, and after onHostDestroy restartApplication
 * returns false.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostLifecycleTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * True once the test server has received a telemetry event with this name.
     */
    private boolean uploaded(String name) {
        for (JSONObject event : host.server.telemetryEvents()) {
            if (name.equals(event.optString("name"))) return true;
        }
        return false;
    }

    @Test
    public void stopUploadsAndFlushesResumeCatchesUpDestroyDetaches() {
        TestHost.Game game = new TestHost.Game();
        game.state = "{\"coins\":1}";
        host.init();
        host.bridge.setSnapshotProvider(game);
        host.toReady();
        String user = host.bridge.getUserId();
        String key = host.activity.getPackageName() + ".save";
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)));

        // The debounce is never run, so only onHostStop can take the dirty snapshot up.
        game.state = "{\"coins\":2}";
        host.bridge.markCloudDirty("play");
        host.bridge.trackEvent("session_end", "{}");
        host.bridge.onHostStop();
        // One queued event is below the telemetry batch size of 20, so session_end reaches the
        // server only through a forced flush, here the one onHostStop makes.
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)) && uploaded("session_end"));

        // A failed save waits 5 s for its retry; the main looper's clock never gets there, so the
        // upload below comes from onHostResume.
        host.server.stop();
        game.state = "{\"coins\":3}";
        host.bridge.saveCloudNow("shop");
        // Waiting for ERROR makes sure the failed save has finished before the server comes back.
        host.await(() -> "ERROR".equals(host.last("CloudSyncStateChanged", "state")));
        host.server.resume();
        host.bridge.onHostResume();
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)));

        host.bridge.onHostDestroy();
        assertFalse(host.bridge.restartApplication());
    }
}
