/*
 * Checks init results. A good config reports OnInitResult ok with an empty errorCode, and each bad
 * config throws SdkInitException with its own code and leaves the SDK uninitialized. Listeners
 * receive init results only while they are registered.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privebex.sdk.ui.PriveBexSdkUi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void initializeWithGoodConfigReportsSuccess() throws Exception {
        host.init();
        JSONObject result = host.awaitEvent("OnInitResult");
        assertTrue(result.getBoolean("ok"));
        assertEquals("", result.getString("errorCode"));
        assertTrue(PriveBexSdk.isInitialized());
    }

    @Test
    public void badConfigsFailWithTheirCodes() throws Exception {
        // An unparsable config is refused with CONFIG_INVALID, thrown from initialize itself.
        assertInitFails("{not json", "CONFIG_INVALID");
        // The failure reaches the Unity listener later, on the main thread.
        assertTrue(host.events("OnInitResult").isEmpty());
        JSONObject failure = host.awaitEvent("OnInitResult");
        assertFalse(failure.getBoolean("ok"));
        assertEquals("CONFIG_INVALID", failure.getString("errorCode"));
        // The same failure is also shown by the built-in UI as a startup error carrying the code.
        assertTrue(PriveBexSdkUi.shown().contains("showStartupError:{\"errorCode\":\"CONFIG_INVALID\"}"));

        // Each call below overrides one key of the good config and expects its own error code.
        assertInitFails(host.config("serverBaseUrl", "https://gamecenter.example.com"), "CATALOG_INVALID");
        // A merge-rules asset that does not exist fails with MERGE_RULE_INVALID.
        assertInitFails(host.config("mergeRulesAsset", "missing.json"), "MERGE_RULE_INVALID");
        // An asset that exists but holds no rules is refused by the merge-rules parser.
        assertInitFails(host.config("mergeRulesAsset", "chsdk_products.json"), "MERGE_RULE_INVALID");
        assertFalse(PriveBexSdk.isInitialized());
    }

    /**
     * Fails the test if initialize returns normally; otherwise the thrown exception's code must
     * match.
     */
    private void assertInitFails(String config, String code) {
        try {
            host.bridge.initialize(host.activity, config);
            fail("init accepted " + config);
        } catch (SdkInitException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void listenersAddedBeforeAndAfterInitReceiveEventsUntilRemoved() {
        List<String> early = new CopyOnWriteArrayList<>();
        List<String> late = new CopyOnWriteArrayList<>();
        // The listeners record only event names, so the counts below count OnInitResult calls.
        PriveBexSdkListener earlyListener = (name, json) -> early.add(name);
        PriveBexSdkListener lateListener = (name, json) -> late.add(name);
        PriveBexSdk.addListener(earlyListener);
        host.init();
        PriveBexSdk.addListener(lateListener);
        // The second init: early has now heard both inits and late only this one, giving 2 and 1.
        PriveBexSdk.init(host.activity, host.config());
        assertEquals(2, early.stream().filter("OnInitResult"::equals).count());
        assertEquals(1, late.stream().filter("OnInitResult"::equals).count());

        PriveBexSdk.removeListener(earlyListener);
        PriveBexSdk.removeListener(lateListener);
        // After both removals a third init adds nothing, so the counts stay at 2 and 1.
        PriveBexSdk.init(host.activity, host.config());
        assertEquals(2, early.stream().filter("OnInitResult"::equals).count());
        assertEquals(1, late.stream().filter("OnInitResult"::equals).count());
    }
}
