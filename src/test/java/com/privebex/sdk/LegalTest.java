/*
 * Checks that accepting the legal documents holds only for the current server version. After the
 * version changes, a new bootstrap asks again, and the stage event carries the new version.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void acceptanceHoldsUntilTheServerVersionChanges() throws Exception {
        host.init();
        host.bridge.bootstrap();
        host.awaitStage("AWAITING_LEGAL_ACCEPTANCE");
        assertFalse(PriveBexSdk.hasAcceptedCurrentTerms());

        host.bridge.acceptLegalDocuments();
        host.awaitStage("AWAITING_INTERACTIVE_LOGIN");
        assertTrue(PriveBexSdk.hasAcceptedCurrentTerms());

        // The new version is only seen by a new bootstrap run, which starts after the current one
        // is exited.
        host.server.setLegalVersion("2");
        host.bridge.requestBootstrapExit("relaunch");
        host.awaitStage("EXITED");
        host.bridge.bootstrap();
        host.awaitStage("AWAITING_LEGAL_ACCEPTANCE");
        assertFalse(PriveBexSdk.hasAcceptedCurrentTerms());
        assertEquals("2", host.awaitEvent("BootstrapStageChanged").getString("version"));
    }
}
