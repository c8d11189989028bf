// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// one purchase the store made, with its token, order id, product and the ids it was launched with.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() { }
    }

    private final String purchaseToken;
    private final String orderId;
    private final String productId;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String purchaseToken, String orderId, String productId, int purchaseState,
             AccountIdentifiers accountIdentifiers) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = accountIdentifiers;
    }

    public String getPurchaseToken() { return purchaseToken; }
    public String getOrderId() { return orderId; }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public int getPurchaseState() { return purchaseState; }
    /** Null when the purchase was launched with neither id. */
    public AccountIdentifiers getAccountIdentifiers() { return accountIdentifiers; }
}
