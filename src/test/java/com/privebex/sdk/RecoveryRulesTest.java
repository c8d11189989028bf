/*
 * Checks the SDK's recovery rules for orders. A verified purchase whose host finish fails is
 * offered again after doubling delays, and startup expires unfinished orders kept in
 * OrderContextStore once they pass an age limit. Time moves by idling the Robolectric main looper,
 * so the retry timers fire without real waiting.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecoveryRulesTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    private void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void retriesBackOffDoublingAndStopAfterFiveAttempts() throws Exception {
        host.seedProducts();
        host.init();
        host.toReady();
        String key = host.buyVerified("gems_100");
        // Delays run 5 s, 10 s, 20 s, 40 s and 80 s for attempts one to five; one millisecond
        // short of each, the count is unchanged, and at the deadline one more PurchaseVerified
        // appears.
        long delay = 5_000;
        for (int attempt = 1; attempt <= 5; attempt++, delay *= 2) {
            host.bridge.finishPurchase(key, false);
            host.idle();
            advance(delay - 1);
            assertEquals(attempt, host.events("PurchaseVerified").size());
            advance(1);
            int offered = attempt + 1;
            host.await(() -> host.events("PurchaseVerified").size() == offered);
            List<JSONObject> states = host.events("RecoveryStateChanged");
            JSONObject retry = states.get(states.size() - 1);
            assertEquals("host_retry", retry.getString("chain"));
            assertEquals(attempt, retry.getInt("attempt"));
        }
        // A sixth failed finish schedules no retry: even after an hour the count stays at six, the
        // first verification plus five offers.
        host.bridge.finishPurchase(key, false);
        host.idle();
        advance(3_600_000);
        host.idle();
        assertEquals(6, host.events("PurchaseVerified").size());
    }

    @Test
    public void startupExpiresUnfinishedOrdersOlderThanAWeek() {
        OrderContextStore store = new OrderContextStore(host.activity);
        // Orders 8 days old become EXPIRED while those 6 days old keep PURCHASE_OBSERVED, which
        // puts the cutoff between the two.
        long day = 24 * 60 * 60 * 1000L;
        store.upsert(observed("old", System.currentTimeMillis() - 8 * day));
        store.upsert(observed("recent", System.currentTimeMillis() - 6 * day));
        host.init();
        host.toReady();
        assertEquals("EXPIRED", store.find("old").resultState);
        assertEquals("PURCHASE_OBSERVED", store.find("recent").resultState);
    }

    /**
     * Builds a stored order in PURCHASE_OBSERVED for gems_100 under the given key, with createdAt
     * passed in both time positions.
     */
    private static OrderContext observed(String key, long createdAt) {
        return new OrderContext(key, "purchase", "gems_100", "consumable", "DIRECT_GAMECENTER", null,
                null, "", null, null, null, null, "PURCHASE_OBSERVED", 1, 0, createdAt, createdAt, "");
    }
}
