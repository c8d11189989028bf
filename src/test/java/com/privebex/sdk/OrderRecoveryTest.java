/*
 * Checks startup recovery of purchases. A verified purchase the host never finished is verified
 * again on the next start. A finalization that failed, or never got its answer, is completed on a
 * later start, and a failed one is also retried when the network comes back.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import com.android.billingclient.api.PlayStoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OrderRecoveryTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startupRecoveryOffersAnUnfinishedPurchaseAgainAndFinalizesAPendingOne() throws Exception {
        host.seedProducts();
        host.init();
        host.toReady();
        // The returned key is the purchase's transactionKey, used to match later events.
        String key = host.buyVerified("gems_100");

        // The host never finished it: the next start verifies it again.
        host.restartToReady();
        assertEquals(key, host.awaitEvent("PurchaseVerified").getString("transactionKey"));

        // Making the next finalization fail leaves finishPurchase at FINALIZATION_PENDING.
        PlayStoreStandIn.failNextFinalization();
        host.bridge.finishPurchase(key, true);
        assertEquals("FINALIZATION_PENDING", host.awaitEvent("PurchaseFinished").getString("finalizationState"));

        host.restartToReady();
        assertEquals("COMPLETED", host.awaitEvent("PurchaseFinished").getString("finalizationState"));
        assertEquals(key, host.awaitEvent("PurchaseFinished").getString("transactionKey"));
        // Completing a pending finalization on restart raises no new PurchaseVerified event.
        assertEquals(0, host.events("PurchaseVerified").size());

        // The app dies before Play answers the finalization: the next start finalizes it.
        String handled = host.buyVerified("gems_100");
        host.bridge.finishPurchase(handled, true);
        host.restartToReady();
        assertEquals("COMPLETED", host.awaitEvent("PurchaseFinished").getString("finalizationState"));
        assertEquals(handled, host.awaitEvent("PurchaseFinished").getString("transactionKey"));
    }

    @Test
    public void aRefusedFinalizationIsRetriedWhenTheNetworkComesBack() throws Exception {
        host.seedProducts();
        host.init();
        host.toReady();
        String key = host.buyVerified("gems_100");
        PlayStoreStandIn.failNextFinalization();
        host.bridge.finishPurchase(key, true);
        assertEquals("FINALIZATION_PENDING", host.awaitEvent("PurchaseFinished").getString("finalizationState"));

        // Each registered network callback loses and regains the network; no restart happens here,
        // so this must be what triggers the retry.
        ConnectivityManager manager = host.activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        // host.last reads the latest PurchaseFinished event, which must end COMPLETED for the same
        // key.
        host.await(() -> "COMPLETED".equals(host.last("PurchaseFinished", "finalizationState")));
        assertEquals(key, host.last("PurchaseFinished", "transactionKey"));
    }
}
