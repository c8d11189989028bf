/*
 * Drives the bootstrap machine through the bridge against the test server. A first run fails while
 * the server is stopped, retryBootstrap then walks every stage to READY, and an exit request ends
 * in EXITED.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void stagesRunToReadyAfterAnErrorAndExitIsReported() throws Exception {
        host.init();
        // With the server stopped, the first run has to end in ERROR, and its stage event must
        // carry a non-empty errorCode.
        host.server.stop();
        host.bridge.bootstrap();
        host.awaitStage("ERROR");
        assertFalse(host.awaitEvent("BootstrapStageChanged").getString("errorCode").isEmpty());

        host.server.resume();
        // Clearing the events keeps the stage list below to the retried run, so ERROR and the
        // failed run's stages are not in it.
        host.events.clear();
        PriveBexSdk.retryBootstrap();
        host.awaitStage("AWAITING_LEGAL_ACCEPTANCE");
        host.bridge.acceptLegalDocuments();
        host.awaitStage("AWAITING_INTERACTIVE_LOGIN");
        host.bridge.loginInteractive();
        host.awaitStage("READY");
        List<String> stages = new ArrayList<>();
        for (JSONObject event : host.events("BootstrapStageChanged")) stages.add(event.getString("stage"));
        // SIGNING_IN appears twice, once before the login prompt and once after loginInteractive.
        assertEquals(Arrays.asList("LEGAL_CHECK", "AWAITING_LEGAL_ACCEPTANCE", "SIGNING_IN",
                "AWAITING_INTERACTIVE_LOGIN", "SIGNING_IN", "BILLING_INIT", "CLOUD_SYNC", "STARTUP_RECOVERY",
                "READY"), stages);
        // A bootstrap() after READY starts no new run.
        host.bridge.bootstrap();
        host.idle();
        // Idling first lets any queued stage event arrive, so an unchanged count shows the second
        // bootstrap() added none.
        assertEquals(stages.size(), host.events("BootstrapStageChanged").size());

        host.bridge.requestBootstrapExit("user");
        assertEquals("user", host.awaitEvent("BootstrapExitRequested").getString("reason"));
        assertEquals("EXITED", host.stage());
    }
}
