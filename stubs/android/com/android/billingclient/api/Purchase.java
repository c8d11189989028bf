// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// TODO(skeleton): completed by the owner of issue 5.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() { }
    }

    public String getPurchaseToken() { return ""; }
    public String getOrderId() { return ""; }
    public List<String> getProducts() { return null; }
    public int getPurchaseState() { return 0; }
    public AccountIdentifiers getAccountIdentifiers() { return null; }
}
