// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves:
// the client the SDK's BillingManager talks to. It answers from PlayStoreStandIn, the stand-in store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connects at once; every answer is posted to the main looper. */
public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() { }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;
        private BillingResponseCode() { }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() { }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        /**
         * Builds with no checks and ignores the pending-purchases params; Play Billing's build
         * throws when no listener was set or pending purchases were never enabled.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /**
     * Ready at once and reports OK without any connection, so onBillingServiceDisconnected is
     * never called; Play Billing is not ready until setup finishes.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        int code = status();
        List<ProductDetails> found = code == BillingResponseCode.OK
                ? PlayStoreStandIn.details(params.products()) : new ArrayList<>();
        post(() -> answer.onProductDetailsResponse(new BillingResult(code), found));
    }

    /** Opens no UI: the store decides the outcome, which arrives later through the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        Purchase purchase = PlayStoreStandIn.buy(params);
        post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        int code = status();
        List<Purchase> owned = code == BillingResponseCode.OK
                ? PlayStoreStandIn.owned() : new ArrayList<>();
        post(() -> answer.onQueryPurchasesResponse(new BillingResult(code), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        int code = finalizeCode(params.purchaseToken());
        post(() -> answer.onConsumeResponse(new BillingResult(code), params.purchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        // Acknowledging here takes the purchase out of the owned ones, unlike Play Billing, where
        // an acknowledged purchase stays owned.
        int code = finalizeCode(params.purchaseToken());
        post(() -> answer.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private int status() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private int finalizeCode(String token) {
        return ready ? PlayStoreStandIn.finalizePurchase(token) : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
