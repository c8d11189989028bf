/*
 * Requests the store catalog two ways: through the bridge with a callback, and through the
 * PriveBexSdk facade, which answers with a StoreCatalogResult event. Callback answers are stored
 * as "requestId json" strings in a CopyOnWriteArrayList, so the callback can append while the test
 * polls.
 */
package com.privebex.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreCatalogTest {
    private final TestHost host = new TestHost();
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits for one new answer, which index before picks out. It checks that the answer starts
     * with this requestId and a space, then parses the rest as the JSON envelope.
     */
    private JSONObject request(String requestId) throws Exception {
        int before = answers.size();
        host.bridge.requestStoreCatalog(requestId, (id, json) -> answers.add(id + " " + json));
        host.await(() -> answers.size() > before);
        String answer = answers.get(before);
        assertEquals(requestId, answer.substring(0, answer.indexOf(' ')));
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    @Test
    public void seededCatalogReachesTheBridgeOnceAndTheFacadeListeners() throws Exception {
        host.server.seedProduct("gems_100", "0.99", "{\"gems\":100}");
        host.server.seedProduct("remove_ads", "2.99", "{\"no_ads\":true}");
        host.init();

        JSONObject answer = request("r1");
        // After advancing 30 seconds there is still only one answer, so the callback fired once,
        // with no late repeat.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, answers.size());
        // The exact envelope: httpStatus 200, code 0, message ok, the products in seed order with
        // their reward objects, and an empty error_code.
        assertEquals("{\"httpStatus\":200,\"code\":0,\"message\":\"ok\",\"data\":{\"products\":["
                + "{\"product_id\":\"gems_100\",\"price\":\"0.99\",\"reward\":{\"gems\":100}},"
                + "{\"product_id\":\"remove_ads\",\"price\":\"2.99\",\"reward\":{\"no_ads\":true}}]},"
                + "\"error_code\":\"\"}", answer.toString());

        // The facade call takes no callback; its answer is the event, which echoes the requestId.
        PriveBexSdk.requestStoreCatalog("r2");
        JSONObject event = host.awaitEvent("StoreCatalogResult");
        assertEquals("r2", event.getString("requestId"));
        assertEquals(0, event.getInt("code"));
        assertEquals(2, event.getJSONObject("data").getJSONArray("products").length());
    }

    @Test
    public void failsAsNotReadyBeforeInitAndAsNetworkErrorWithTheServerDown() throws Exception {
        // Before init, the callback still gets an answer, with error_code SDK_NOT_READY.
        assertEquals("SDK_NOT_READY", request("r0").getString("error_code"));

        host.init();
        host.server.stop();
        JSONObject answer = request("r3");
        // With the server down, the envelope carries NETWORK_ERROR, httpStatus 0 and code -1.
        assertEquals("NETWORK_ERROR", answer.getString("error_code"));
        assertEquals(0, answer.getInt("httpStatus"));
        assertEquals(-1, answer.getInt("code"));
    }
}
