/*
 * Installs the built-in UI module and checks, through the lines PriveBexSdkUi.shown() records,
 * that the error, connectivity, legal, login, payment and tip prompts reach it. It also checks
 * that the UI options passed to init come back from getUiConfiguration.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.ui.PriveBexSdkUi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuiltinUiTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits until some recorded UI line starts with the given prefix, so a test matches the call
     * name and the start of its payload without the full JSON.
     */
    private void awaitShown(String line) {
        host.await(() -> PriveBexSdkUi.shown().stream().anyMatch(s -> s.startsWith(line)));
    }

    @Test
    public void moduleDelegateReceivesTheSdkPrompts() throws Exception {
        host.init("uiEnabled", true, "requireAgreementCheckbox", true, "locale", "fr");
        assertTrue(host.bridge.installBuiltinUi());
        assertSame(host.activity, PriveBexSdkUi.activity());

        host.server.stop();
        host.bridge.bootstrap();
        awaitShown("showBootstrapError:{\"errorCode\":");
        awaitShown("connectivity:{");
        host.server.resume();
        PriveBexSdk.retryBootstrap();
        awaitShown("showLegalAgreement:");
        host.bridge.acceptLegalDocuments();
        awaitShown("showLoginPrompt:");
        host.bridge.startPurchase("no.such.product");
        // An unknown product id ends with the payment UI hidden: the recorded line starts with
        // visible false.
        awaitShown("showPaymentProcessing:false,");
        PriveBexSdk.showTip("hi");
        awaitShown("showTip:hi");

        // The requireAgreementCheckbox and locale values passed to init come back here.
        JSONObject ui = new JSONObject(PriveBexSdk.getUiConfiguration());
        assertTrue(ui.getBoolean("requireAgreementCheckbox"));
        assertEquals("fr", ui.getString("locale"));
    }
}
