package com.privebex.sdk.ui;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/** Turns dispatcher events into calls on the UI delegate, read at event time. */
public class UiCoordinator implements PriveBexSdkListener {
    public interface DelegateProvider { PriveBexSdkUiDelegate get(); }

    private final DelegateProvider provider;

    public UiCoordinator(DelegateProvider provider) {
        this.provider = provider;
    }

    /**
     * The bootstrap prompts get the stage payload; the payment UI gets visible and messageKey.
     * Without a delegate nothing is shown. Bootstrap errors are shown by the bootstrap machine.
     */
    @Override public void onEvent(String eventName, String payloadJson) {
        PriveBexSdkUiDelegate delegate = provider.get();
        if (delegate == null) return;
        if ("BootstrapStageChanged".equals(eventName)) {
            String stage = Json.parseObj(payloadJson).optString("stage", "");
            if ("AWAITING_LEGAL_ACCEPTANCE".equals(stage)) delegate.showLegalAgreement(payloadJson);
            else if ("AWAITING_INTERACTIVE_LOGIN".equals(stage)) delegate.showLoginPrompt(payloadJson);
        } else if ("PaymentUiStateChanged".equals(eventName)) {
            JSONObject payload = Json.parseObj(payloadJson);
            delegate.showPaymentProcessing(payload.optBoolean("visible", false), payload.optString("messageKey", ""));
        }
    }
}
