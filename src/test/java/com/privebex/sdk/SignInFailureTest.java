/*
 * Drives bootstrap into its ERROR stage twice. Interactive sign-in with no device account gives
 * NO_CREDENTIAL, and a retry after the activity is detached gives NO_ACTIVITY.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.credentials.CredentialManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInFailureTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits for the ERROR stage, then returns the errorCode carried by the newest
     * BootstrapStageChanged, which is that same ERROR change.
     */
    private String awaitError() throws Exception {
        host.awaitStage("ERROR");
        return host.awaitEvent("BootstrapStageChanged").getString("errorCode");
    }

    @Test
    public void signInFailuresStopAtErrorWithTheirCode() throws Exception {
        CredentialManager.setTestAccount(null, null);
        host.init();
        host.bridge.bootstrap();
        host.awaitStage("AWAITING_LEGAL_ACCEPTANCE");
        host.bridge.acceptLegalDocuments();
        // Silent sign-in without an account waits for the player; interactive sign-in without one fails.
        host.awaitStage("AWAITING_INTERACTIVE_LOGIN");
        host.bridge.loginInteractive();
        assertEquals("NO_CREDENTIAL", awaitError());

        CredentialManager.reset();
        // Detaching the activity is what the second failure depends on; clearing events keeps the
        // earlier ERROR from ending the wait at once.
        PriveBexSdk.detachActivity(host.activity);
        host.events.clear();
        PriveBexSdk.retryBootstrap();
        assertEquals("NO_ACTIVITY", awaitError());
        assertFalse(host.bridge.isSignedIn());
    }
}
