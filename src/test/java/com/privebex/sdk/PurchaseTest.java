/*
 * Drives purchases end to end through the Unity bridge against PlayStoreStandIn and the
 * GameCenterStubServer, and reads every result from the events the TestHost recorded. Each test
 * seeds products and brings the SDK to READY before it buys anything. The first test covers an
 * unpaid purchase, bad product ids and client purchase ids. The second covers a paid purchase that
 * is verified and then finished twice. The third covers GAME_SERVER_PROXY mode, where the server
 * grants and accumulates rewards and no PurchaseVerified is sent.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreStandIn;
import com.privebex.sdk.core.TransactionKeys;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the newest payload of the named event; with none recorded, get(-1) throws, so
     * callers use it only after that event has arrived.
     */
    private JSONObject last(String name) {
        List<JSONObject> found = host.events(name);
        return found.get(found.size() - 1);
    }

    @Test
    public void unpaidPurchaseIsCanceledAndBadStartsFail() throws Exception {
        host.seedProducts();
        host.init();
        host.toReady();
        // The price arrives asynchronously, so the test polls until it is non-empty; the 990_000
        // seeded for gems_100 shows as $0.99, one million units to the dollar.
        host.await(() -> !host.bridge.getLocalizedProductPrice("gems_100").isEmpty());
        assertEquals("$0.99", host.bridge.getLocalizedProductPrice("gems_100"));
        assertTrue(host.bridge.canUsePayments());

        // With no payNextPurchase the purchase is never paid and ends in a cancel; the test awaits
        // PurchaseCanceled, then takes the order number that PurchaseStarted carried.
        host.bridge.startPurchase("gems_100");
        host.awaitEvent("PurchaseCanceled");
        String orderNo = host.awaitEvent("PurchaseStarted").getString("orderNo");
        assertFalse(orderNo.isEmpty());
        // The first UI change must show the payment screen and the newest must hide it, so nothing
        // stays on screen after the cancel.
        List<JSONObject> ui = host.events("PaymentUiStateChanged");
        assertTrue(ui.get(0).getBoolean("visible"));
        assertFalse(last("PaymentUiStateChanged").getBoolean("visible"));
        // The canceled order was never verified: the host's finish calls must not complete it.
        String unverifiedKey = TransactionKeys.stableKey("gems_100", orderNo, null, null);
        host.bridge.finishPurchase(unverifiedKey, false);
        host.bridge.finishPurchase(unverifiedKey, true);
        // Idling runs any queued work, so an empty PurchaseFinished list means both finish calls
        // were ignored rather than still pending.
        host.idle();
        assertTrue(host.events("PurchaseFinished").isEmpty());

        // gems_999 is seeded nowhere, so the start fails before any order exists.
        host.bridge.startPurchase("gems_999");
        assertEquals("PAYMENT_PRODUCT_INVALID", host.awaitEvent("PurchaseStartFailed").getString("errorCode"));

        // Clearing the record keeps the earlier PurchaseStartFailed from satisfying the next
        // await.
        host.events.clear();
        // The product exists, yet "bad id" is rejected, while "order_42-a" is accepted and echoed
        // as clientPurchaseId in both PurchaseStarted and PurchaseCanceled.
        host.bridge.startConsumablePurchase("bad id", "gems_100");
        assertEquals("PAYMENT_PRODUCT_INVALID", host.awaitEvent("PurchaseStartFailed").getString("errorCode"));
        host.bridge.startConsumablePurchase("order_42-a", "gems_100");
        JSONObject started = host.awaitEvent("PurchaseStarted");
        assertEquals("gems_100", started.getString("productId"));
        assertEquals("order_42-a", started.getString("clientPurchaseId"));
        assertEquals("order_42-a", host.awaitEvent("PurchaseCanceled").getString("clientPurchaseId"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndFinishedOnce() throws Exception {
        host.seedProducts();
        host.init();
        host.toReady();
        // Marks the next purchase as paid, so it goes on to verification and PurchaseVerified
        // carries the server's seeded reward.
        PlayStoreStandIn.payNextPurchase();
        host.bridge.startPurchase("gems_100");
        JSONObject verified = host.awaitEvent("PurchaseVerified");
        // rewardJson is a JSON string inside the payload, so it is parsed a second time to read
        // gems 100.
        assertEquals(100, new JSONObject(verified.getString("rewardJson")).getInt("gems"));
        String key = verified.getString("transactionKey");
        assertFalse(key.isEmpty());

        host.bridge.finishPurchase(key, true);
        assertEquals("COMPLETED", host.awaitEvent("PurchaseFinished").getString("finalizationState"));
        // A repeat finish of the same key must report COMPLETED again for the same key; the idle
        // after the await checks that no third event follows.
        host.bridge.finishPurchase(key, true);
        host.await(() -> host.events("PurchaseFinished").size() == 2);
        host.idle();
        assertEquals(2, host.events("PurchaseFinished").size());
        assertEquals("COMPLETED", last("PurchaseFinished").getString("finalizationState"));
        assertEquals(key, last("PurchaseFinished").getString("transactionKey"));
    }

    @Test
    public void proxyModePurchasesAreGrantedByTheGameServer() throws Exception {
        // coins_500 is seeded at 4.99 on both Play and the server and is registered as consumable
        // before bootstrapping; the loop then buys it twice.
        PlayStoreStandIn.seedProduct("coins_500", 4_990_000, "USD");
        host.server.seedProduct("coins_500", "4.99", "{\"coins\":500}");
        host.init("paymentBackendMode", "GAME_SERVER_PROXY");
        host.bridge.registerConsumableProducts("[{\"productId\":\"coins_500\",\"productKind\":\"consumable\"}]");
        host.toReady();
        for (int i = 1; i <= 2; i++) {
            // A final copy of i, so the await lambdas can capture it.
            final int n = i;
            PlayStoreStandIn.payNextPurchase();
            host.bridge.startPurchase("coins_500");
            host.await(() -> host.events("ServerGrantResult").size() == n);
            JSONObject grant = last("ServerGrantResult");
            assertEquals("GAME_SERVER_PROXY", grant.getString("authorityMode"));
            assertFalse(grant.getString("grantId").isEmpty());
            // The server's projection accumulates: 500 coins after the first grant, 1000 after the
            // second.
            assertEquals(500 * n, grant.getJSONObject("projection").getInt("coins"));
            host.bridge.finishPurchase(grant.getString("transactionKey"), true);
            host.await(() -> host.events("PurchaseFinished").size() == n);
            assertEquals("COMPLETED", last("PurchaseFinished").getString("finalizationState"));
        }
        // In proxy mode results come only as ServerGrantResult, never as PurchaseVerified.
        assertTrue(host.events("PurchaseVerified").isEmpty());
    }
}
