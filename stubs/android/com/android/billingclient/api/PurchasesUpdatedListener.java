// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the callback for purchase updates; the list may be null.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
