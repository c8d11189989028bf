/*
 * Connects to Play Billing, queries one-time product details and owned purchases, launches
 * purchase flows, and consumes or acknowledges purchases. Shared events fan out to every
 * registered Listener: connection state via onBillingReady, purchase-flow outcomes via
 * onPurchasesObserved or onPurchaseFlowFailed, and finalization outcomes via
 * onPurchaseOperationResult. The two query methods answer through a per-call callback instead.
 * queryProducts must have returned a product before findDetails can supply the ProductDetails that
 * launchPurchase needs. When the client is not connected, both query methods answer
 * BILLING_UNAVAILABLE without calling Play.
 */
package com.privebex.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wraps the Play BillingClient for the purchase flow and recovery. */
public final class BillingManager {
    public interface Listener {
        void onBillingReady(boolean ready, String message);
        void onPurchasesObserved(List<Purchase> purchases);
        void onPurchaseOperationResult(String purchaseToken, boolean ok, int responseCode, boolean finalized);
        default void onPurchaseFlowFailed(int responseCode) { }
    }

    /** code is null on success, else an SDK error code. */
    public interface ProductDetailsCallback { void onResult(List<ProductDetails> details, String code); }

    /** Owned purchases for recovery; code is null on success, else an SDK error code. */
    public interface PurchasesCallback { void onResult(List<Purchase> purchases, String code); }

    private final BillingClient client;
    /**
     * Copy-on-write, so a listener can be added or removed while a notify loop is iterating; each
     * loop walks the list as it stood when the loop began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by product id. Entries are only added or replaced by later queries, never removed.
     */
    private final Map<String, ProductDetails> detailsCache = new ConcurrentHashMap<>();

    public BillingManager(Context context) {
        // Play reports purchase-flow outcomes to onPurchasesUpdated. Because pending purchases are
        // enabled for one-time products, a purchase can arrive still in the PENDING state.
        client = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** Connects unless connected; either way every listener then hears onBillingReady. */
    public void initialize() {
        if (client.isReady()) {
            // When the client is already connected, no new connection is started. The notification
            // is still posted rather than called directly, so listeners hear it after initialize
            // returns, as they do on the asynchronous path.
            MainThreadExecutor.post(() -> notifyReady(true, "connected"));
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                boolean ok = result.getResponseCode() == BillingResponseCode.OK;
                // A failed setup puts the numeric response code into the message text, for example
                // "billing setup failed: 3".
                notifyReady(ok, ok ? "connected" : "billing setup failed: " + result.getResponseCode());
            }
            @Override public void onBillingServiceDisconnected() {
                // A disconnect is only reported as not ready. This class does not reconnect on its
                // own; a later initialize call starts a new connection because isReady is then
                // false.
                notifyReady(false, "billing service disconnected");
            }
        });
    }

    private void notifyReady(boolean ready, String message) {
        for (Listener listener : listeners) listener.onBillingReady(ready, message);
    }

    /** The live client state. */
    public boolean isReady() { return client.isReady(); }

    /** Fills the cache read by findDetails before answering. */
    public void queryProducts(List<String> productIds, ProductDetailsCallback callback) {
        if (!client.isReady()) {
            callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            // Every requested id is queried as a one-time (INAPP) product.
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
                        return;
                    }
                    // A null details list is treated as an empty success.
                    List<ProductDetails> found = details == null ? Collections.emptyList() : details;
                    // The cache is filled before the callback runs, so findDetails already works
                    // inside the callback.
                    for (ProductDetails d : found) detailsCache.put(d.getProductId(), d);
                    callback.onResult(found, null);
                });
    }

    /** Cached details from the last query, or null. */
    public ProductDetails findDetails(String productId) {
        // The null check matters because ConcurrentHashMap throws on a null key.
        return productId == null ? null : detailsCache.get(productId);
    }

    /** Null or empty ids and offer token are left out of the launch. */
    public int launchPurchase(Activity activity, ProductDetails details, String offerToken,
                              String obfuscatedAccountId, String obfuscatedProfileId) {
        BillingFlowParams.ProductDetailsParams.Builder product =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        if (offerToken != null && !offerToken.isEmpty()) product.setOfferToken(offerToken);
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product.build()));
        if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) params.setObfuscatedAccountId(obfuscatedAccountId);
        if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) params.setObfuscatedProfileId(obfuscatedProfileId);
        // This returns only the result of opening the flow. The purchase outcome arrives later
        // through onPurchasesUpdated.
        return client.launchBillingFlow(activity, params.build()).getResponseCode();
    }

    /** A user's cancel reaches the listeners as an empty list; other failures as onPurchaseFlowFailed. */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // OK and USER_CANCELED both go to onPurchasesObserved. A cancel, or OK with a null list,
        // delivers an empty list, so listeners see nothing bought rather than a failure.
        if (code == BillingResponseCode.OK || code == BillingResponseCode.USER_CANCELED) {
            List<Purchase> observed = code == BillingResponseCode.OK && purchases != null
                    ? purchases : Collections.emptyList();
            for (Listener listener : listeners) listener.onPurchasesObserved(observed);
        } else {
            // Every other code, for example ITEM_ALREADY_OWNED, goes to onPurchaseFlowFailed,
            // whose default implementation ignores it.
            for (Listener listener : listeners) listener.onPurchaseFlowFailed(code);
        }
    }

    /** Owned one-time purchases, for recovery only; they never reach onPurchasesObserved. */
    public void queryOwnedPurchases(PurchasesCallback callback) {
        if (!client.isReady()) {
            callback.onResult(Collections.emptyList(), "BILLING_UNAVAILABLE");
            return;
        }
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    boolean ok = result.getResponseCode() == BillingResponseCode.OK;
                    // A failed query, or a null list, yields an empty list. The code argument is
                    // what tells a failure apart from owning nothing.
                    callback.onResult(ok && purchases != null ? purchases : Collections.emptyList(),
                            ok ? null : "BILLING_UNAVAILABLE");
                });
    }

    /** Consumes or acknowledges; each call is answered once through onPurchaseOperationResult. */
    public void finalizePurchase(String purchaseToken, boolean consume) {
        // Following Play's rules, consuming makes the product purchasable again, while
        // acknowledging keeps it owned.
        if (consume) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                    (result, token) -> notifyOperation(purchaseToken, result.getResponseCode()));
        } else {
            client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                    result -> notifyOperation(purchaseToken, result.getResponseCode()));
        }
    }

    /**
     * ITEM_NOT_OWNED means Play holds nothing left to finalize for the token (it was finalized
     * before), so the purchase counts as finalized although the call itself failed.
     */
    private void notifyOperation(String purchaseToken, int code) {
        boolean ok = code == BillingResponseCode.OK;
        // Worked cases: OK gives ok=true and finalized=true; ITEM_NOT_OWNED gives ok=false and
        // finalized=true; SERVICE_UNAVAILABLE gives ok=false and finalized=false.
        boolean finalized = ok || code == BillingResponseCode.ITEM_NOT_OWNED;
        if (!ok) SdkLogger.w("billing finalization answered " + code);
        for (Listener listener : listeners) listener.onPurchaseOperationResult(purchaseToken, ok, code, finalized);
    }
}
