// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the product type an owned-purchases query asks for; the stand-in store sells one-time products only.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setProductType(String productType) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
