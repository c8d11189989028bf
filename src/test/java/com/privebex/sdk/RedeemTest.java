/*
 * Redeems codes through the bridge against the GameCenterStubServer: a seeded code pays its reward
 * once, a repeat gets REDEEM_ALREADY_USED, and a blank code gets REDEEM_CODE_INVALID.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Clears the record first so awaitEvent returns this call's RedeemResult and not an earlier
     * one.
     */
    private JSONObject redeem(String code) {
        host.events.clear();
        host.bridge.redeemCode(code);
        return host.awaitEvent("RedeemResult");
    }

    @Test
    public void aSeededCodeGivesItsRewardOnceAndABlankCodeNeverReachesTheServer() throws Exception {
        host.server.seedRedeemCode("WELCOME", "{\"gems\":50}");
        host.init();
        host.toReady();

        JSONObject first = redeem("WELCOME");
        assertTrue(first.getBoolean("ok"));
        assertEquals("WELCOME", first.getString("code"));
        assertEquals(50, first.getJSONObject("reward").getInt("gems"));

        JSONObject again = redeem("WELCOME");
        assertFalse(again.getBoolean("ok"));
        assertEquals("REDEEM_ALREADY_USED", again.getString("errorCode"));

        // With the server stopped, a whitespace-only code still gets REDEEM_CODE_INVALID, so the
        // blank check is made without a server reply.
        host.server.stop();
        JSONObject blank = redeem("  ");
        assertFalse(blank.getBoolean("ok"));
        assertEquals("REDEEM_CODE_INVALID", blank.getString("errorCode"));
    }
}
