package com.privebex.sdk;

/**
 * The UI that shows the SDK's prompts: a host implementation, or the one the optional UI module
 * installs. Every argument is JSON object text.
 */
public interface PriveBexSdkUiDelegate {
    void showTip(String message);

    void showBootstrapError(String errorJson);

    void showLegalAgreement(String legalJson);

    void showLoginPrompt(String loginJson);

    void showPaymentProcessing(boolean visible, String messageKey);
}
