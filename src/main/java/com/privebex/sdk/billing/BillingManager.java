package com.privebex.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Wraps the Play BillingClient for the purchase flow and recovery. */
public final class BillingManager {
    public interface Listener {
        void onBillingReady(boolean ready, String message);
        void onPurchasesObserved(List<Purchase> purchases);
        void onPurchaseOperationResult(String purchaseToken, boolean ok, int responseCode, boolean finalized);
        default void onPurchaseFlowFailed(int responseCode) { }
    }

    public interface ProductDetailsCallback { void onResult(List<ProductDetails> details, String code); }

    public BillingManager(Context context) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void addListener(Listener listener) { }
    public void removeListener(Listener listener) { }
    public void initialize() { }
    public boolean isReady() { return false; }
    public void queryProducts(List<String> productIds, ProductDetailsCallback callback) { }
    public ProductDetails findDetails(String productId) { return null; }
    public int launchPurchase(Activity activity, ProductDetails details, String offerToken,
                              String obfuscatedAccountId, String obfuscatedProfileId) { return -1; }
    public void finalizePurchase(String purchaseToken, boolean consume) { }
}
