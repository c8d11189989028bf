// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// what a purchase flow is launched with: the product and the obfuscated account and profile ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) { this.details = details; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }
            /** One-time products here carry a single offer, so the token changes nothing. */
            public Builder setOfferToken(String offerToken) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }

    final List<ProductDetailsParams> products;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(List<ProductDetailsParams> products, String accountId, String profileId) {
        this.products = products;
        this.obfuscatedAccountId = accountId;
        this.obfuscatedProfileId = profileId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> products = new ArrayList<>();
        private String accountId;
        private String profileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            products.clear(); products.addAll(list); return this;
        }
        public Builder setObfuscatedAccountId(String id) { accountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { profileId = id; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(new ArrayList<>(products), accountId, profileId); }
    }
}
