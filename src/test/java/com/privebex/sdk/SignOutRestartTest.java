/*
 * Checks that signOut shuts the SDK down and removes account data from the chsdk_prefs
 * preferences. It also checks that signOutAndRestart relaunches the launch activity as a fresh
 * task.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SignOutRestartTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void signOutClearsTheAccountAndRestartRelaunchesTheLaunchActivity() {
        // A game whose state has a key, so hasPersistableData returns true for it.
        TestHost.Game game = new TestHost.Game();
        game.state = "{\"coins\":5}";
        host.init();
        host.bridge.setSnapshotProvider(game);
        host.toReady();
        // Even an empty code produces a RedeemResult and stores last_redeem_result, which gives
        // signOut something to clear.
        host.bridge.redeemCode("");
        host.awaitEvent("RedeemResult");
        SharedPreferences prefs = host.activity.getSharedPreferences("chsdk_prefs", 0);
        assertNotNull(prefs.getString("last_redeem_result", null));

        assertTrue(host.bridge.signOut());
        assertFalse(PriveBexSdk.isInitialized());
        assertNull(prefs.getString("last_redeem_result", null));
        assertNull(prefs.getString("session_token", null));
        // cloud_dirty must be removed outright; contains would still be true if it were only set
        // to false.
        assertFalse(prefs.contains("cloud_dirty"));

        // Initializes again because signOut left the SDK uninitialized, so the restart path starts
        // from a running SDK.
        host.init();
        assertTrue(host.bridge.signOutAndRestart());
        Intent launch = Shadows.shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", launch.getComponent().getClassName());
        // Masking the flags compares only NEW_TASK and CLEAR_TASK, so any other flags on the
        // intent are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(PriveBexSdk.isInitialized());
    }
}
