package com.privebex.sdk.config;

/** One purchasable product. extraJson is the catalog's "extra" value as JSON text. */
public final class ProductInfo {
    public final String key;
    public final String productId;
    public final String productKind;
    public final boolean enabled;
    public final int sortOrder;
    public final String extraJson;

    public ProductInfo(String key, String productId, String productKind, boolean enabled, int sortOrder,
                       String extraJson) {
        this.key = key;
        this.productId = productId;
        this.productKind = productKind;
        this.enabled = enabled;
        this.sortOrder = sortOrder;
        this.extraJson = extraJson;
    }
}
