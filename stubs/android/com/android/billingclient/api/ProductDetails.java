// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// TODO(skeleton): completed by the owner of issue 5.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return ""; }
    }

    public String getProductId() { return ""; }
    public String getProductType() { return ""; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return null; }
}
