// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the purchase a consume is for.
package com.android.billingclient.api;

public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    String purchaseToken() { return purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String token) { purchaseToken = token; return this; }
        public ConsumeParams build() { return new ConsumeParams(purchaseToken); }
    }
}
