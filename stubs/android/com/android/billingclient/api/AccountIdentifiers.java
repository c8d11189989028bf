// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// TODO(skeleton): completed by the owner of issue 5.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    public String getObfuscatedAccountId() { return null; }
    public String getObfuscatedProfileId() { return null; }
}
