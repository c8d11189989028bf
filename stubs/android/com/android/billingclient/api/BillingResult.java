// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the outcome of one call, as a response code.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
