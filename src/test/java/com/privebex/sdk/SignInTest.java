/*
 * Signs in with the test account on a first start. After shutdown, a new start with no account on
 * the device must still reach READY as the same user, which proves the stored session is used.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.credentials.CredentialManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void signsInWithTheTestAccountThenWithTheStoredSession() throws Exception {
        host.init();
        host.toReady();
        assertTrue(host.bridge.isSignedIn());
        // The server assigns the user id, and the bridge must report that same id.
        String userId = host.server.userIdForEmail("player@velveno.test");
        assertNotNull(userId);
        assertEquals(userId, host.bridge.getUserId());
        assertEquals("Test Player", host.bridge.getDisplayName());

        // A new start with no account on the device: only the stored session can sign in.
        PriveBexSdk.shutdown();
        CredentialManager.setTestAccount(null, null);
        host.events.clear();
        host.init();
        // Awaiting READY without handling the legal or login stages shows that the stored session
        // and the earlier acceptance are enough on their own.
        host.bridge.bootstrap();
        host.awaitStage("READY");
        assertTrue(host.bridge.isSignedIn());
        assertEquals(userId, host.bridge.getUserId());
    }
}
