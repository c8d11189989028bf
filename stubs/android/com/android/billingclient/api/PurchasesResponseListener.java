// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the callback of an owned-purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
