// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the callback of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
