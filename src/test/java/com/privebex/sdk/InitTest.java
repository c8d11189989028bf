package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
