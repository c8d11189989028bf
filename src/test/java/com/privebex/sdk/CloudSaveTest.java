/*
 * Checks the cloud save cycle. The snapshot provider's state is uploaded once the SDK is ready, a
 * dirty mark is saved after a delay, and saveCloudNow saves at once. After shutdown and cleared
 * app data, a fresh install signs back in as the same user and gets the last save back into its
 * provider.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Lists the state of each CloudSyncStateChanged event in arrival order; events are cleared
     * before each step, so the list holds that step only.
     */
    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (JSONObject event : host.events("CloudSyncStateChanged")) out.add(event.optString("state"));
        return out;
    }

    @Test
    public void savedSnapshotsReachTheCloudAndComeBackOnAFreshInstall() {
        TestHost.Game game = new TestHost.Game();
        game.state = "{\"coins\":5}";
        host.init();
        host.bridge.setSnapshotProvider(game);
        host.toReady();
        String user = host.bridge.getUserId();
        String key = host.activity.getPackageName() + ".save";
        // Waiting for IDLE as well as the server value makes sure the save's own state events have
        // arrived before the next step clears them.
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)) && states().contains("IDLE"));

        host.events.clear();
        game.state = "{\"coins\":9}";
        host.bridge.markCloudDirty("level");
        // Moves the main looper's clock three seconds forward so the delayed save after
        // markCloudDirty can run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)) && states().contains("IDLE"));
        assertEquals(List.of("DIRTY", "SAVING", "IDLE"), states());

        host.events.clear();
        game.state = "{\"coins\":12}";
        host.bridge.saveCloudNow("shop");
        host.await(() -> game.state.equals(host.server.cloudValue(user, key)) && states().contains("IDLE"));
        // Unlike a dirty mark, saveCloudNow reports no DIRTY state and goes straight to SAVING.
        assertEquals(List.of("SAVING", "IDLE"), states());
        assertEquals(game.state, host.bridge.getCachedRemoteSnapshot());
        assertTrue(host.bridge.checkpointCloudLocal());

        PriveBexSdk.shutdown();
        // With local app data gone, the snapshot checked at the end can only have come from the
        // cloud.
        host.clearAppData();
        TestHost.Game fresh = new TestHost.Game();
        host.init();
        host.bridge.setSnapshotProvider(fresh);
        host.toReady();
        assertEquals(user, host.bridge.getUserId());
        assertEquals("{\"coins\":12}", fresh.state);
        assertEquals(fresh.state, host.bridge.getCachedRemoteSnapshot());
    }
}
