/*
 * Checks that the connectivity status starts UNKNOWN, becomes ONLINE once bootstrap reaches the
 * server, and turns OFFLINE with errorCode NETWORK_ERROR after the server stops. Both
 * getConnectivityStatus and the ConnectivityStateChanged events are checked.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    private static String status() throws Exception {
        return new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("state");
    }

    /**
     * The state field of the latest ConnectivityStateChanged event.
     */
    private String lastEventState() {
        return host.last("ConnectivityStateChanged", "state");
    }

    @Test
    public void statusFollowsTheProbeAndReachesTheListener() throws Exception {
        host.init();
        assertEquals("UNKNOWN", status());
        host.bridge.bootstrap();
        host.await(() -> "ONLINE".equals(lastEventState()));
        assertEquals("ONLINE", status());

        host.server.stop();
        // Five seconds on the main looper's clock let the next probe run and meet the stopped
        // server.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.await(() -> "OFFLINE".equals(lastEventState()));
        assertEquals("OFFLINE", status());
        assertEquals("NETWORK_ERROR", new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("errorCode"));
    }
}
