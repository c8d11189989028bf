/*
 * Tracks events through the bridge and follows them to the server and through the
 * TelemetryQueueStore count. It checks that a flush uploads events and empties the queue, that a
 * failed upload leaves the event queued, and that a later flush delivers it.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.telemetry.TelemetryQueueStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the first uploaded event with that name, or null if the server holds none.
     */
    private JSONObject uploaded(String name) {
        for (JSONObject event : host.server.telemetryEvents()) {
            if (name.equals(event.optString("name"))) return event;
        }
        return null;
    }

    @Test
    public void trackedEventsGoUpOnFlushAndWaitInTheQueueWhileTheServerIsDown() throws Exception {
        host.init();
        host.awaitEvent("OnInitResult");
        // Opened on the same activity, this store is expected to see the queue the SDK writes to,
        // so its count shows what is still pending.
        TelemetryQueueStore queue = new TelemetryQueueStore(host.activity);
        host.bridge.trackEvent("level_up", "{\"level\":3}");
        host.bridge.flushTelemetry();
        host.await(() -> uploaded("level_up") != null && queue.count() == 0);
        JSONObject event = uploaded("level_up");
        assertEquals(3, event.getJSONObject("params").getInt("level"));
        assertEquals("velveno-test", event.getString("app_id"));
        // The SDK's own sdk_init_result event is uploaded too, with ok true.
        assertTrue(uploaded("sdk_init_result").getJSONObject("params").getBoolean("ok"));

        host.server.stop();
        // Params that are not JSON are still accepted; the final assertion shows they are sent as
        // an empty object.
        host.bridge.trackEvent("shop_open", "not json");
        host.bridge.flushTelemetry();
        // Waits for the SdkLog message about the failed upload, after which the event must still
        // be queued.
        host.await(() -> host.events("SdkLog").toString().contains("telemetry upload failed"));
        assertEquals(1, queue.count());
        assertNull(uploaded("shop_open"));

        host.server.resume();
        host.bridge.flushTelemetry();
        host.await(() -> uploaded("shop_open") != null && queue.count() == 0);
        assertEquals(0, uploaded("shop_open").getJSONObject("params").length());
    }
}
