// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the callback of an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
