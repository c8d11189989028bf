package com.privebex.sdk.recovery;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.List;

/** Recovers unfinished orders at startup and in the background. */
public final class OrderRecoveryEngine implements PurchaseFlowController.RecoveryDelegate {
    public interface Callback { void onResult(boolean ok, String errorCode); }

    public OrderRecoveryEngine(CommonSdkConfig config, BillingManager billing, OrderContextStore store,
                               PurchaseFlowController purchaseFlow, TelemetryManager telemetry) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void runStartupRecovery(Callback callback) { callback.onResult(true, ""); }
    public void scheduleBackgroundRecovery() { }
    @Override public void scheduleRecovery(OrderContext context, String chain, String code) { }
    @Override public void onPurchasesRestored(List<Purchase> purchases) { }
}
