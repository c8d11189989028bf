package com.privebex.sdk.recovery;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Recovers unfinished orders at startup and in the background, and retries the orders the purchase
 * flow hands it, as its RecoveryDelegate.
 */
public final class OrderRecoveryEngine implements PurchaseFlowController.RecoveryDelegate {
    public interface Callback { void onResult(boolean ok, String errorCode); }

    /** Unfinished orders this old are expired at startup: past the three days Play allows for acknowledging. */
    static final long EXPIRE_AFTER_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /** A retry waits 5 s, then twice as long each time, for at most 5 attempts per order. */
    static final long RETRY_BASE_MILLIS = 5_000L;
    static final int MAX_ATTEMPTS = 5;

    private final BillingManager billing;
    private final OrderContextStore store;
    private final PurchaseFlowController purchaseFlow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean backgroundRunning = new AtomicBoolean(false);

    public OrderRecoveryEngine(CommonSdkConfig config, BillingManager billing, OrderContextStore store,
                               PurchaseFlowController purchaseFlow, TelemetryManager telemetry) {
        this.billing = billing;
        this.store = store;
        this.purchaseFlow = purchaseFlow;
        purchaseFlow.setRecoveryDelegate(this);
    }

    /**
     * Restores owned purchases, offers verified orders the host never finished again, retries the
     * finalization of FINALIZATION_PENDING and HOST_HANDLED ones (nothing of the old process is in
     * flight), recovers order-only ones, expires old unfinished ones, and then answers. Recovery is
     * best effort, so the answer is always ok.
     */
    public void runStartupRecovery(Callback callback) {
        billing.queryOwnedPurchases((purchases, code) -> {
            if (code != null) SdkLogger.w("owned purchases unavailable: " + code);
            purchaseFlow.restorePurchases(purchases);
            for (OrderContext context : store.loadByStates(Arrays.asList(
                    "VERIFIED", "FINALIZATION_PENDING", "HOST_HANDLED", "ORDER_CREATED"))) {
                try {
                    if ("FINALIZATION_PENDING".equals(context.resultState)
                            || "HOST_HANDLED".equals(context.resultState)) {
                        purchaseFlow.retryFinalization(context);
                    } else if ("VERIFIED".equals(context.resultState)) {
                        purchaseFlow.verifyContext(context, "startup_restore", context.attemptCount);
                    } else {
                        purchaseFlow.recoverContext(context, "startup_restore", context.attemptCount);
                    }
                } catch (RuntimeException e) {
                    SdkLogger.e("startup recovery failed for an order", e);
                }
            }
            List<OrderContext> expired = store.expireUnfinishedOlderThan(
                    System.currentTimeMillis() - EXPIRE_AFTER_MILLIS);
            if (!expired.isEmpty()) SdkLogger.i("expired orders: " + expired.size());
            callback.onResult(true, "");
        });
    }

    /**
     * Restores owned purchases, e.g. a pending one completed while the app was away, then retries
     * the finalization of FINALIZATION_PENDING orders; HOST_HANDLED ones may still have their
     * answer on its way. Calls made while a query runs are dropped, and so are calls before
     * billing is ready.
     */
    public void scheduleBackgroundRecovery() {
        if (!billing.isReady() || !backgroundRunning.compareAndSet(false, true)) return;
        billing.queryOwnedPurchases((purchases, code) -> {
            try {
                purchaseFlow.restorePurchases(purchases);
                for (OrderContext context : store.loadByStates(Arrays.asList("FINALIZATION_PENDING"))) {
                    purchaseFlow.retryFinalization(context);
                }
            } finally {
                backgroundRunning.set(false);
            }
        });
    }

    /** Counts the attempt in the store and retries after the backoff delay, up to MAX_ATTEMPTS. */
    @Override public void scheduleRecovery(OrderContext context, String chain, String code) {
        OrderContext latest = store.find(context.transactionKey);
        if (latest == null) latest = context;
        final int attempt = latest.attemptCount + 1;
        if (attempt > MAX_ATTEMPTS) {
            SdkLogger.w("recovery gave up after " + MAX_ATTEMPTS + " attempts: " + code + " " + latest.auditSummary());
            return;
        }
        store.upsert(withAttemptCount(latest, attempt));
        final String key = latest.transactionKey;
        handler.postDelayed(() -> retry(key, chain, attempt), RETRY_BASE_MILLIS << (attempt - 1));
    }

    /** Only orders still waiting for verification are retried; any other state means it moved on. */
    private void retry(String key, String chain, int attempt) {
        OrderContext context = store.find(key);
        if (context == null || !Arrays.asList("ORDER_CREATED", "PURCHASE_OBSERVED", "VERIFIED")
                .contains(context.resultState)) return;
        try {
            if (context.purchaseTokenSealed != null && !context.purchaseTokenSealed.isEmpty()) {
                purchaseFlow.verifyContext(context, chain, attempt);
            } else {
                purchaseFlow.recoverContext(context, chain, attempt);
            }
        } catch (RuntimeException e) {
            SdkLogger.e("recovery retry failed", e);
        }
    }

    /** Only PURCHASED ones are observed; a pending purchase is observed once it completes. */
    @Override public void onPurchasesRestored(List<Purchase> purchases) {
        if (purchases == null) return;
        for (Purchase purchase : new ArrayList<>(purchases)) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            try {
                purchaseFlow.observePurchase(purchase, true);
            } catch (RuntimeException e) {
                SdkLogger.e("restored purchase failed", e);
            }
        }
    }

    private static OrderContext withAttemptCount(OrderContext c, int attemptCount) {
        return new OrderContext(c.transactionKey, c.source, c.productId, c.productKind,
                c.paymentBackendMode, c.orderNo, c.purchaseTokenSealed, c.purchaseTokenHash,
                c.orderId, c.rewardJson, c.grantId, c.projectionJson, c.resultState,
                c.purchaseState, attemptCount, c.createdAt, System.currentTimeMillis(),
                c.clientPurchaseId);
    }
}
