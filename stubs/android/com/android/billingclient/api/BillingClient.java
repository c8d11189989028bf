// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// TODO(skeleton): completed by the owner of issue 5.
package com.android.billingclient.api;

public abstract class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() { }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        private BillingResponseCode() { }
    }
}
