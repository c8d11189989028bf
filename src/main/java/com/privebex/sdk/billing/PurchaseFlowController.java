/*
 * Runs Play Billing purchases against a business gateway. A start call claims the single-flow
 * flag, may create a server order, saves a provisional OrderContext, checks product details and
 * launches billing. Billing callbacks then attach the purchase token to the matching stored
 * context, and a verification result moves it to VERIFIED and is emitted to the host;
 * finishPurchase then consumes or acknowledges it with Play. flowBusy, activeFlowKey and
 * activeClientPurchaseId describe the one flow in progress, and whichever path ends it clears
 * them. Unfinished contexts go to a RecoveryDelegate, which calls back into recoverContext,
 * verifyContext or retryFinalization.
 */
package com.privebex.sdk.billing;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.privebex.sdk.PurchaseResult;
import com.privebex.sdk.RuntimeProduct;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.config.ProductInfo;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.CryptoBox;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Drives one purchase flow at a time: launch, verification, finalization and recovery. */
public final class PurchaseFlowController implements BillingManager.Listener {
  /**
   * Its paymentBackendMode name is written into every new context and into each adapter context
   * sent to the gateway.
   */
  private final CommonSdkConfig config;
  private final EventDispatcher dispatcher;
  private final ActivityReferenceProvider activityProvider;
  /**
   * Reports launch failures, observed purchases and consume/acknowledge outcomes back through the
   * listener methods below.
   */
  private final BillingManager billing;
  /**
   * Persisted contexts keyed by transaction key; lookups by key, by token hash and over unfinished
   * rows all go through it.
   */
  private final OrderContextStore store;
  /**
   * Purchase tokens are kept only in sealed form in contexts and are unsealed each time a request
   * or finalization needs them.
   */
  private final CryptoBox cryptoBox;
  private final BusinessGateway gateway;
  private final TelemetryManager telemetry;
  private final ProductCatalog catalog;
  /**
   * Overlay consulted before the catalog in resolveProduct; entries are only ever added, never
   * replaced or removed.
   */
  private final Map<String, ProductInfo> runtimeProducts = new ConcurrentHashMap<>();
  /**
   * May be null, in which case recovery requests only emit RecoveryStateChanged and restored
   * purchases are dropped.
   */
  private RecoveryDelegate recoveryDelegate;
  /**
   * Claimed with compareAndSet when a flow starts and reset by every path that ends or abandons
   * that flow.
   */
  private final AtomicBoolean flowBusy = new AtomicBoolean(false);
  /**
   * Last availability reported by billing; canUsePayments also requires billing.isReady().
   */
  private volatile boolean billingAvailable;
  /** Transaction key of the purchase flow in progress, if any. */
  private volatile String activeFlowKey;
  /**
   * Empty for catalog purchases started through startPurchase; reset to empty only when a billing
   * failure ends the flow.
   */
  private volatile String activeClientPurchaseId = "";
  private Callable<String> accountIdentity = () -> "";
  /**
   * Keyed by purchase-token hash and shared by verifyContext and recoverContext, so both paths
   * skip a token whose request is already in flight.
   */
  private final PaymentRequestGate paymentRequests = new PaymentRequestGate();

  public PurchaseFlowController(
      CommonSdkConfig config,
      EventDispatcher dispatcher,
      ActivityReferenceProvider activityProvider,
      BillingManager billing,
      OrderContextStore store,
      CryptoBox cryptoBox,
      BusinessGateway gateway,
      TelemetryManager telemetry,
      ProductCatalog catalog) {
    this.config = config;
    this.dispatcher = dispatcher;
    this.activityProvider = activityProvider;
    this.billing = billing;
    this.store = store;
    this.cryptoBox = cryptoBox;
    this.gateway = gateway;
    this.telemetry = telemetry;
    this.catalog = catalog;
    // Registering in the constructor means billing callbacks can arrive as soon as the controller
    // exists.
    billing.addListener(this);
  }

  /** Provides the signed-in identity used to bind buyer and backend ownership. */
  public void setAccountIdentityProvider(Callable<String> provider) {
    // Passing null restores the empty default rather than leaving a null provider.
    this.accountIdentity = provider == null ? () -> "" : provider;
  }

  /**
   * Picks the account id passed to launchPurchase. A server order number wins when present; a
   * purchase with neither order nor clientPurchaseId gets null. Otherwise the signed-in account is
   * hashed. For example, orderNo "" with clientPurchaseId "gift_1" hashes the provider's account,
   * while an empty account throws.
   */
  private String obfuscatedAccount(String orderNo, String clientPurchaseId) {
    if (orderNo != null && !orderNo.isEmpty()) {
      return orderNo;
    }
    if (clientPurchaseId == null || clientPurchaseId.isEmpty()) {
      return null;
    }
    try {
      // The catch below also wraps the IllegalStateException thrown for an empty account, so
      // callers see one exception type; launchBillingFlow turns it into BILLING_UNAVAILABLE.
      String account = accountIdentity.call();
      if (account == null || account.isEmpty()) {
        throw new IllegalStateException("signed-in account unavailable");
      }
      return TransactionKeys.tokenHash(account);
    } catch (Exception error) {
      throw new IllegalStateException("purchase account identity unavailable", error);
    }
  }

  // ---- BillingManager.Listener --------------------------------------------

  public void onBillingAvailability(boolean available) {
    this.billingAvailable = available;
  }

  /**
   * Both the reported availability and the client's own ready state must hold before a flow may
   * start.
   */
  public boolean canUsePayments() {
    return billingAvailable && billing.isReady();
  }

  /** Registers runtime-created consumables alongside the catalog; existing entries are kept. */
  public void registerConsumableProducts(List<RuntimeProduct> products) {
    // Validation runs first; a null list then just means nothing to register.
    RuntimeProduct.validateConsumableProducts(products);
    if (products == null) {
      return;
    }
    Map<String, ProductInfo> additions = new LinkedHashMap<>();
    for (RuntimeProduct product : products) {
      // Ids are trimmed before use, so " gems " and "gems" share one entry. The first occurrence
      // within the list wins, and ids already registered keep their earlier ProductInfo.
      String id = product.productId.trim();
      additions.putIfAbsent(id, new ProductInfo(
          id, id, "consumable", true, Integer.MAX_VALUE, "{}"));
    }
    for (Map.Entry<String, ProductInfo> entry : additions.entrySet()) {
      runtimeProducts.putIfAbsent(entry.getKey(), entry.getValue());
    }
  }

  /**
   * A runtime registration hides a catalog product with the same id; a null id resolves to
   * nothing.
   */
  private ProductInfo resolveProduct(String productId) {
    if (productId == null) {
      return null;
    }
    ProductInfo overlay = runtimeProducts.get(productId);
    return overlay == null ? catalog.byProductId(productId) : overlay;
  }

  /** Start the complete publisher purchase flow. */
  public void startPurchase(String productId) {
    // The empty clientPurchaseId marks a catalog purchase: no duplicate check against unfinished
    // orders and no client id in events.
    startResolvedPurchase(productId, resolveProduct(productId), "");
  }

  /** Starts a consumable purchase tagged with a caller-supplied opaque clientPurchaseId. */
  public void startConsumablePurchase(String productId, String clientPurchaseId) {
    // Rejected before the flow flag is touched, so an invalid call never disturbs a running flow.
    // For example "order_42" passes, while "a b", "" or a 65-character id fail the 1-64
    // [A-Za-z0-9_-] pattern.
    if (productId == null
        || productId.trim().isEmpty()
        || clientPurchaseId == null
        || !clientPurchaseId.matches("[A-Za-z0-9_-]{1,64}")) {
      emitStartFailure(
          "PAYMENT_PRODUCT_INVALID",
          "productId and a 1-64 character opaque clientPurchaseId are required",
          clientPurchaseId);
      return;
    }
    // Built ad hoc and always enabled, so neither the catalog nor runtimeProducts is consulted for
    // this path; the details check in launchBillingFlow is what rejects unknown ids.
    ProductInfo runtime = new ProductInfo(
        productId, productId, "consumable", true, 0, "{}");
    startResolvedPurchase(productId, runtime, clientPurchaseId);
  }

  private void startResolvedPurchase(
      String productId, ProductInfo product, String clientPurchaseId) {
    // A second call while a flow runs gets PURCHASE_BUSY through emitStartFailure, which leaves
    // the running flow's UI and flag alone.
    if (!flowBusy.compareAndSet(false, true)) {
      emitStartFailure("PURCHASE_BUSY", "another purchase flow is running", clientPurchaseId);
      return;
    }
    // Set only after the flag is claimed so failStart reports this flow's id; a busy rejection
    // above reports the caller's id instead.
    activeClientPurchaseId = clientPurchaseId;
    // Each failure from here on hides the UI through failStart and then releases the flag through
    // clearActiveFlow.
    if (product == null || !product.enabled) {
      failStart("PAYMENT_PRODUCT_INVALID", "product not found or disabled: " + productId);
      clearActiveFlow();
      return;
    }
    if (!canUsePayments() || activityProvider.activity() == null) {
      failStart("BILLING_UNAVAILABLE", "billing or activity unavailable");
      clearActiveFlow();
      return;
    }
    // A clientPurchaseId may not be reused while a stored context carrying it is still unfinished,
    // even across restarts.
    if (!clientPurchaseId.isEmpty()) {
      for (OrderContext existing : store.loadUnfinished()) {
        if (clientPurchaseId.equals(existing.clientPurchaseId)) {
          failStart("PURCHASE_BUSY",
              "clientPurchaseId already has an unfinished order");
          clearActiveFlow();
          return;
        }
      }
    }
    // Shown before any asynchronous work; every later failure, cancel or completion path hides it
    // again.
    setPaymentUi(true);

    // With create-then-submit support, a server order is created first and its number keys the
    // context; otherwise a locally keyed placeholder is saved and billing launches at once.
    if (gateway.supportsCreateThenSubmit()) {
      gateway.createOrder(productId, product.productKind, new BusinessGateway.Callback() {
        @Override
        public void onResult(final BusinessResult result) {
          // Gateway callbacks may run on any thread, so the result is handled on the main thread
          // with the other flow state changes.
          MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
              onOrderCreated(result, productId, product.productKind);
            }
          });
        }
      });
    } else {
      // No server pre-order: persist a local provisional context and launch billing directly.
      if (persistProvisionalContext(productId, product.productKind, null)) launchBillingFlow(productId);
    }
  }

  /**
   * A failed create clears the flow directly, without clearActiveFlow, and reports the gateway's
   * error code. Telemetry records the failure with -1 as its status.
   */
  private void onOrderCreated(BusinessResult result, String productId, String productKind) {
    if (!result.ok) {
      activeFlowKey = null;
      flowBusy.set(false);
      setPaymentUi(false);
      failStart(result.errorCode, "order create failed");
      telemetry.trackTransportError("recharge/create", result.errorCode, -1);
      return;
    }
    // Billing launches only once the context carrying the server order number has been saved.
    if (persistProvisionalContext(productId, productKind, result.getOrderNo()))
      launchBillingFlow(productId);
  }

  /**
   * Saves the ORDER_CREATED context that later billing events will match. Without an order number
   * the key is a random "purchase:pending-<uuid>" placeholder, which attachPurchaseFacts later
   * swaps for a token-based key. With one, the key is stable for productId plus orderNo.
   */
  private boolean persistProvisionalContext(
      String productId, String productKind, String orderNo) {
    String key = orderNo == null || orderNo.isEmpty()
        ? "purchase:pending-" + UUID.randomUUID()
        : TransactionKeys.stableKey(productId, orderNo, null, null);
    long now = System.currentTimeMillis();
    OrderContext context = new OrderContext(
        key, "purchase", productId, productKind, config.paymentBackendMode.name(),
        orderNo, null, "", null, null, null, null, "ORDER_CREATED", 0, 0,
        now, now, activeClientPurchaseId);
    // On a failed save the flow is abandoned before activeFlowKey points at a row that does not
    // exist.
    if (!store.upsert(context)) {
      failStart("BILLING_UNAVAILABLE", "purchase context could not be saved");
      clearActiveFlow();
      return false;
    }
    activeFlowKey = key;
    // putOpt with null leaves orderNo out of the event when there is no server order.
    dispatcher.emit("PurchaseStarted", Json.object()
        .put("productId", productId)
        .put("clientPurchaseId", context.clientPurchaseId)
        .putOpt("orderNo", orderNo == null || orderNo.isEmpty() ? null : orderNo));
    SdkLogger.i("purchase started " + context.auditSummary());
    return true;
  }

  /**
   * Checks that Play knows exactly this one-time product, then launches its purchase sheet. A
   * successful launch leaves the flow busy; its outcome arrives later through onPurchasesObserved
   * or onPurchaseFlowFailed.
   */
  private void launchBillingFlow(final String productId) {
    billing.queryProducts(Collections.singletonList(productId), new BillingManager.ProductDetailsCallback() {
      @Override
      public void onResult(final List<ProductDetails> details, final String code) {
        MainThreadExecutor.post(new Runnable() {
          @Override
          public void run() {
            // A non-empty code is an error and is reported as is; otherwise zero or several
            // details, as for a query that returns two products, are CATALOG_INVALID.
            if ((code != null && !code.isEmpty()) || details == null || details.size() != 1) {
              failStart(code != null && !code.isEmpty() ? code : "CATALOG_INVALID",
                  "product details unavailable"); clearActiveFlow(); return;
            }
            // Rejects details for another id, a subscription, or a product without a one-time
            // offer.
            if (!productId.equals(details.get(0).getProductId())
                || !BillingClient.ProductType.INAPP.equals(
                    details.get(0).getProductType())
                || details.get(0).getOneTimePurchaseOfferDetails() == null) {
              failStart("CATALOG_INVALID",
                  "billing product details do not match requested consumable"); clearActiveFlow(); return;
            }
            Activity activity = activityProvider.activity();
            // The activity is looked up again because it may have detached while the query was
            // running.
            if (activity == null) { failStart("ACTIVITY_UNAVAILABLE", "no attached activity"); clearActiveFlow(); return; }
            int result;
            try {
              // The stored context supplies the account id and clientPurchaseId; with no active
              // key both are omitted.
              OrderContext context = activeFlowKey == null
                  ? null : store.find(activeFlowKey);
              String obfuscatedAccountId = context == null
                  ? null
                  : obfuscatedAccount(context.orderNo, context.clientPurchaseId);
              // The account id and clientPurchaseId passed here are what attachPurchaseFacts later
              // matches, using the identifiers carried back on the Purchase.
              result = billing.launchPurchase(activity, details.get(0), null,
                  obfuscatedAccountId, context == null ? "" : context.clientPurchaseId);
            } catch (RuntimeException error) {
              SdkLogger.e("launchPurchase threw: " + error, error);
              failStart("BILLING_UNAVAILABLE", "launchPurchase exception: " + error);
              clearActiveFlow(); return;
            }
            // Any non-OK launch code ends the flow; the code appears only in the failure message.
            if (result != BillingResponseCode.OK) {
              failStart("BILLING_UNAVAILABLE", "launch failed: " + result); clearActiveFlow();
            }
          }
        });
      }
    });
  }

  @Override
  public void onBillingReady(boolean ready, String message) {
    // Readiness is treated as availability, so canUsePayments follows each ready report.
    onBillingAvailability(ready);
  }

  @Override
  public void onPurchasesObserved(List<Purchase> purchases) {
    // An empty purchase list counts as a user cancel, but only while a flow holds both the flag
    // and a context key; otherwise it is ignored.
    if (purchases.isEmpty()) {
      if (flowBusy.get() && activeFlowKey != null) {
        onFlowCanceled();
      }
      return;
    }
    for (Purchase purchase : purchases) {
      // Only PENDING and PURCHASED are acted on; purchases in any other state are skipped.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        onPurchasePending(purchase);
      } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        observePurchase(purchase, false);
      }
    }
  }

  @Override
  public void onPurchaseFlowFailed(int responseCode) {
    // The key is captured before posting so that, if this flow ends and another starts in between,
    // the stale failure is dropped by the check in finishBillingFailure.
    final String flowKey = activeFlowKey;
    MainThreadExecutor.post(new Runnable() {
      @Override
      public void run() {
        finishBillingFailure(flowKey, responseCode);
      }
    });
  }

  private void finishBillingFailure(String flowKey, int responseCode) {
    // Ignored unless the captured flow is still the active, busy one.
    if (flowKey == null || !flowKey.equals(activeFlowKey) || !flowBusy.get()) {
      return;
    }
    OrderContext context = store.find(flowKey);
    // A context that already holds a sealed token has an observed purchase, so the failure report
    // must not tear down its flow.
    if (context != null
        && context.purchaseTokenSealed != null
        && !context.purchaseTokenSealed.isEmpty()) {
      return;
    }
    String clientPurchaseId =
        context == null ? activeClientPurchaseId : context.clientPurchaseId;
    String productId = context == null ? "" : context.productId;
    // A context without a server order is deleted; one with an order number stays stored for
    // recovery.
    if (context != null
        && (context.orderNo == null || context.orderNo.isEmpty())) {
      store.delete(context.transactionKey);
    }
    activeFlowKey = null;
    activeClientPurchaseId = "";
    flowBusy.set(false);
    setPaymentUi(false);
    // The host sees a generic message; the raw billing code travels separately in
    // billingResponseCode.
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false)
        .put("errorCode", "BILLING_UNAVAILABLE")
        .put("message", "Payment Error")
        .put("productId", productId)
        .put("clientPurchaseId", clientPurchaseId)
        .put("billingResponseCode", responseCode));
    telemetry.trackBuiltIn("sdk_billing_result",
        Json.object().put("result", "billing_failed")
            .put("billing_response_code", responseCode));
  }

  @Override
  public void onPurchaseOperationResult(String purchaseToken, boolean consumeOrAckOk,
      int responseCode, boolean finalized) {
    // Outcomes for tokens with no stored context are ignored.
    OrderContext context = findContextByToken(purchaseToken);
    if (context == null) {
      return;
    }
    // Finalized moves the context to COMPLETED and then reduces it to an audit record. A failed
    // consume or acknowledge leaves it FINALIZATION_PENDING and keeps any active flow running, so
    // retryFinalization can repeat only the Play step.
    if (finalized) {
      store.upsert(withState(context, "COMPLETED"));
      store.reduceToAudit(context.transactionKey);
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", context.transactionKey)
          .put("localHandled", true)
          .put("finalizationState", "COMPLETED"));
      telemetry.trackBuiltIn("sdk_billing_result", Json.object().put("result", "finalized"));
      if (context.transactionKey.equals(activeFlowKey)) { flowBusy.set(false); activeFlowKey = null; setPaymentUi(false); }
    } else {
      store.upsert(withState(context, "FINALIZATION_PENDING"));
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", context.transactionKey)
          .put("localHandled", true)
          .put("finalizationState", "FINALIZATION_PENDING"));
      telemetry.trackBuiltIn("sdk_billing_result",
          Json.object().put("result", "finalization_failed").put("error_code", String.valueOf(responseCode)));
    }
  }

  /**
   * The product id is read before the key is cleared, because currentProductId looks it up through
   * activeFlowKey.
   */
  private void onFlowCanceled() {
    String productId = currentProductId();
    String clientPurchaseId = activeClientPurchaseId;
    if (activeFlowKey != null) {
      OrderContext context = store.find(activeFlowKey);
      // Only a context without purchase token or server order is dropped;
      // any other context stays recoverable.
      if (context != null && context.purchaseTokenSealed == null && context.orderNo == null) {
        store.delete(context.transactionKey);
      }
    }
    activeFlowKey = null;
    flowBusy.set(false);
    setPaymentUi(false);
    dispatcher.emit("PurchaseCanceled", Json.object()
        .put("productId", productId == null ? "" : productId)
        .put("clientPurchaseId", clientPurchaseId));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object().put("result", "canceled"));
  }

  /**
   * Records the PENDING purchase state on the context while leaving resultState as it was. A
   * pending purchase that belongs to the active flow releases the flag and hides the UI without
   * verifying anything.
   */
  private void onPurchasePending(Purchase purchase) {
    OrderContext context = attachPurchaseFacts(purchase);
    if (context != null) {
      store.upsert(withPurchaseState(context, Purchase.PurchaseState.PENDING));
    }
    dispatcher.emit("PurchasePending", Json.object()
        .put("productId", firstProduct(purchase))
        .put("clientPurchaseId", context == null ? "" : context.clientPurchaseId));
    if (context != null && context.transactionKey.equals(activeFlowKey)) {
      setPaymentUi(false);
      flowBusy.set(false);
      activeFlowKey = null;
    }
  }

  /**
   * Moves a purchased context into verification. Contexts already verified, handed to the host,
   * awaiting finalization or finalized stop here, so a purchase delivered twice, for example by a
   * restore after verification, is not verified again.
   */
  public void observePurchase(Purchase purchase, boolean restored) {
    OrderContext context = attachPurchaseFacts(purchase);
    if (context == null) {
      return;
    }
    if (context.isFinalized() || "VERIFIED".equals(context.resultState)
        || "FINALIZATION_PENDING".equals(context.resultState)
        || "HOST_HANDLED".equals(context.resultState)) {
      return;
    }
    // This save also persists changes attachPurchaseFacts returned without saving, such as the
    // purchase state on a token match or a token attached under an unchanged key.
    store.upsert(withState(context, "PURCHASE_OBSERVED"));
    if (restored) {
      verifyContext(context, "startup_restore", 0);
    } else {
      verifyContext(context, "purchase", 0);
    }
  }

  /**
   * Ties a Play purchase to a stored context in three ways. A known token hash returns that
   * context with the new purchase state, unsaved. An unfinished context matched on product and
   * account identifiers gets the token attached. With no match, a fresh context is created and
   * saved.
   */
  private OrderContext attachPurchaseFacts(Purchase purchase) {
    String token = purchase.getPurchaseToken();
    String orderId = purchase.getOrderId();
    String productId = firstProduct(purchase);
    String tokenHash = TransactionKeys.tokenHash(token);
    OrderContext byToken = store.findByTokenHash(tokenHash);
    if (byToken != null) {
      return withPurchaseState(byToken, purchase.getPurchaseState());
    }

    // Without account identifiers both ids become "", so the matcher falls back to product id and
    // the active flow key.
    AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
    String obfuscatedProfileId =
        identifiers == null ? "" : identifiers.getObfuscatedProfileId();
    String obfuscatedAccountId =
        identifiers == null ? "" : identifiers.getObfuscatedAccountId();
    OrderContext matched = PurchaseContextMatcher.find(
        store.loadUnfinished(), productId, obfuscatedProfileId,
        obfuscatedAccountId, activeFlowKey);
    if (matched == null) {
      ProductInfo product = resolveProduct(productId);
      String productKind = product != null
          ? product.productKind : "consumable";
      String key = TransactionKeys.stableKey(productId, null, token, orderId);
      long now = System.currentTimeMillis();
      OrderContext context = new OrderContext(
          key, "purchase", productId == null ? "" : productId, productKind,
          config.paymentBackendMode.name(), null, cryptoBox.seal(token), tokenHash, orderId,
          null, null, null, "PURCHASE_OBSERVED", purchase.getPurchaseState(), 0,
          now, now, obfuscatedProfileId == null ? "" : obfuscatedProfileId);
      store.upsert(context);
      return context;
    }

    // The key recomputed with token and order id decides whether the matched row can keep its key;
    // a "purchase:pending-" placeholder never equals it.
    String key = TransactionKeys.stableKey(
        matched.productId, matched.orderNo, token, orderId);
    if (key.equals(matched.transactionKey)) {
      // Same key: the token is attached in memory only, and observePurchase saves it.
      return new OrderContext(
          matched.transactionKey, matched.source, matched.productId,
          matched.productKind, matched.paymentBackendMode, matched.orderNo,
          cryptoBox.seal(token), tokenHash, orderId, matched.rewardJson,
          matched.grantId, matched.projectionJson, matched.resultState,
          matched.purchaseState, matched.attemptCount, matched.createdAt,
          System.currentTimeMillis(), matched.clientPurchaseId);
    }
    // The token/order key replaces the placeholder key; the old row is
    // removed once the new one is saved.
    OrderContext replacement = new OrderContext(
        key, matched.source, matched.productId, matched.productKind,
        matched.paymentBackendMode, matched.orderNo, cryptoBox.seal(token),
        tokenHash, orderId, matched.rewardJson, matched.grantId,
        matched.projectionJson, matched.resultState, matched.purchaseState,
        matched.attemptCount, matched.createdAt, System.currentTimeMillis(),
        matched.clientPurchaseId);
    // The new row is written before the old one is deleted, so a failed save leaves the
    // placeholder in place and returns null, which callers treat as no context.
    if (!store.upsert(replacement)) {
      return null;
    }
    store.delete(matched.transactionKey);
    // Moves the active flow onto the new key so later end-of-flow comparisons still match.
    if (matched.transactionKey.equals(activeFlowKey)) {
      activeFlowKey = key;
    }
    return replacement;
  }

  // ---- verification / finalization orchestration --------------------------

  /** Verifies a context's purchase token with the gateway; one request per token at a time. */
  public void verifyContext(final OrderContext context, final String chain, final int attemptCount) {
    // Emits RecoveryStateChanged on every call, including first-time verification with attempt 0.
    logPaymentTrace("verify_start", context, chain);
    dispatcher.emit("RecoveryStateChanged", Json.object().put("chain", chain).put("attempt", attemptCount));
    String token = cryptoBox.unseal(context.purchaseTokenSealed);
    // Without a token nothing is sent and no failure is emitted; the flow, if active, stays as it
    // is.
    if (token == null || token.isEmpty()) {
      SdkLogger.w("verify skipped: no purchase token " + context.auditSummary());
      return;
    }
    // The gate key is the token hash, the same key recoverContext uses, so a verify and a recovery
    // of one token never overlap.
    final String requestKey = TransactionKeys.tokenHash(token);
    if (!paymentRequests.acquire(requestKey)) {
      logPaymentTrace("request_in_flight_skipped", context, chain);
      return;
    }
    // A missing Play order id is sent as ""; the attempt count reaches the gateway only inside the
    // adapter context JSON.
    final PurchaseRequest request = new PurchaseRequest(
        context.productId, token, context.orderId == null ? "" : context.orderId,
        context.orderNo, buildAdapterContext(context, attemptCount));
    try {
      gateway.verifyPurchase(request, new BusinessGateway.Callback() {
        @Override
        public void onResult(final BusinessResult result) {
          MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
              // The gate is released only after the result is fully handled, so a repeat call
              // during handling is still skipped.
              try { handleVerification(context, result, chain); }
              finally { paymentRequests.release(requestKey); }
            }
          });
        }
      });
    } catch (RuntimeException error) {
      // A synchronous gateway throw would otherwise leave the token locked, since the callback
      // never runs.
      paymentRequests.release(requestKey);
      throw error;
    }
  }

  /**
   * Sorts a gateway result into success, recovery or rejection. Success is a grant, or an ok
   * response with verified true and status "paid" in any case. Pending is checked before
   * retryable, so a pending response always goes to recovery. An ok response that is neither
   * success nor pending is also retried, as RESPONSE_INVALID.
   */
  private void handleVerification(OrderContext context, BusinessResult result, String chain) {
    logPaymentTrace("verification_result", context, chain);
    SdkLogger.i("payment_flow result tokenHash=" + context.purchaseTokenHash
        + " ok=" + result.ok + " retryable=" + result.retryable
        + " error=" + result.errorCode + " hasGrant=" + result.hasGrant()
        + " verified=" + result.data.optBoolean("verified", false)
        + " paid=" + "paid".equalsIgnoreCase(result.data.optString("status", "")));

    // Success is either a verified paid payment without grant, or a grant.
    boolean hasCompatibleVerifiedPayment = result.ok && !result.hasGrant()
        && result.data.optBoolean("verified", false)
        && "paid".equalsIgnoreCase(result.data.optString("status", ""));
    boolean hasGrant = result.ok && result.hasGrant();

    if (!hasCompatibleVerifiedPayment && !hasGrant) {
      // Pending payments go to recovery
      boolean isPending = "PENDING".equalsIgnoreCase(result.getGrantStatus())
          || "pending".equalsIgnoreCase(result.data.optString("status", ""));
      if (isPending) {
        requestRecovery(context, "proxy_pending", "PENDING");
        return;
      }
      if (result.retryable) {
        telemetry.trackTransportError("verify", result.errorCode, -1);
        requestRecovery(context, chain, result.errorCode);
      } else if (result.ok) {
        requestRecovery(context, chain, "RESPONSE_INVALID");
      } else {
        // A non-retryable failure ends the active flow but leaves the context stored. An empty
        // error code is reported as SERVER_REJECTED.
        endActiveFlowIfNeeded(context.transactionKey, true);
        String code = result.ok ? "RESPONSE_INVALID"
            : result.errorCode.isEmpty()
                ? "SERVER_REJECTED" : result.errorCode;
        dispatcher.emit("PurchaseStartFailed", Json.object()
            .put("ok", false)
            .put("errorCode", code)
            .put("message", result.message)
            .put("clientPurchaseId", context.clientPurchaseId));
        telemetry.trackBuiltIn("sdk_billing_result",
            Json.object()
                .put("result", "rejected")
                .put("error_code", code));
      }
      return;
    }

    // Verified — persist result
    String transactionKey = result.getTransactionKey();
    if (transactionKey.isEmpty()) transactionKey = context.transactionKey;

    OrderContext updated;
    // A grant stores grantId and projection with no reward. A plain verified payment stores the
    // reward from the response and prefers the server's order id when it sent one.
    if (result.hasGrant()) {
      String projectionJson = result.getProjection() == null ? null : result.getProjection().toString();
      updated = new OrderContext(
          transactionKey,
          context.source,
          context.productId, context.productKind, context.paymentBackendMode, context.orderNo,
          context.purchaseTokenSealed, context.purchaseTokenHash, context.orderId,
          null, result.getGrantId(), projectionJson,
          "VERIFIED", context.purchaseState, context.attemptCount, context.createdAt,
          System.currentTimeMillis(), context.clientPurchaseId);
    } else {
      // Verified without grant: take the reward from the response data.
      String rewardJson = extractRewardJson(result.data);
      String orderId = result.getOrderId().isEmpty() ? context.orderId : result.getOrderId();
      updated = new OrderContext(
          transactionKey,
          context.source,
          context.productId, context.productKind, context.paymentBackendMode, context.orderNo,
          context.purchaseTokenSealed, context.purchaseTokenHash, orderId,
          rewardJson, null, null,
          "VERIFIED", context.purchaseState, context.attemptCount, context.createdAt,
          System.currentTimeMillis(), context.clientPurchaseId);
    }

    // If the VERIFIED row cannot be saved, recovery is requested with the unchanged context, so
    // the result is neither emitted nor lost.
    if (!store.upsert(updated)) {
      requestRecovery(context, chain, "ORDER_PERSIST_FAILED");
      return;
    }
    // When the key changes the old row is deleted after the new one is saved, and the active flow
    // follows the new key.
    if (!transactionKey.equals(context.transactionKey)) {
      // The server assigned a different transaction key. Remove the former
      // placeholder so restart cannot recover it twice.
      store.delete(context.transactionKey);
      if (context.transactionKey.equals(activeFlowKey)) {
        activeFlowKey = transactionKey;
      }
    }

    // Dispatch result based on mode
    if (updated.grantId != null) {
      dispatchProxyResult(updated);
    } else {
      dispatchDirectResult(updated);
    }
    // A verified result ends the active flow; dismissUi is false, so a different busy flow's UI
    // stays visible.
    endActiveFlowIfNeeded(updated.transactionKey, false);
    telemetry.trackBuiltIn("sdk_billing_result",
        Json.object().put("result", hasGrant ? "granted" : "verified"));
  }

  private void clearActiveFlow() {
    // Releases the flag, forgets the active context and hides the payment UI in one step.
    flowBusy.set(false); activeFlowKey = null; setPaymentUi(false);
  }

  /**
   * Retryable codes are scheduled on the "verify" chain; others end the flow and are reported with
   * an empty message.
   */
  private void handleVerificationFailure(OrderContext context, String code, boolean retryable) {
    if (retryable) {
      requestRecovery(context, "verify", code);
      return;
    }
    endActiveFlowIfNeeded(context.transactionKey, true);
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false).put("errorCode", code).put("message", "")
        .put("clientPurchaseId", context.clientPurchaseId));
  }

  /**
   * The payload is built as a JSON string and parsed back into an event object.
   */
  private void dispatchDirectResult(OrderContext context) {
    String json = PurchaseResult.buildDirectPayload(
        context.transactionKey, context.productId, context.rewardJson,
        context.orderId, context.updatedAt, context.clientPurchaseId,
        context.orderNo);
    dispatcher.emit("PurchaseVerified", Json.parse(json));
  }

  private void dispatchProxyResult(OrderContext context) {
    String json = PurchaseResult.buildProxyPayload(
        context.transactionKey, context.productId, context.grantId,
        context.projectionJson, context.updatedAt, context.clientPurchaseId);
    dispatcher.emit("ServerGrantResult", Json.parse(json));
  }

  /** Host reports whether it handled the verified result; finalizes with Play when it did. */
  public void finishPurchase(final String transactionKey, final boolean localHandled) {
    final OrderContext context = store.find(transactionKey);
    if (context == null) {
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey).put("localHandled", localHandled)
          .put("finalizationState", "NOT_FOUND"));
      return;
    }
    if ("COMPLETED".equals(context.resultState)
        || "HOST_HANDLED".equals(context.resultState)
        || "FINALIZATION_PENDING".equals(context.resultState)) {
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey).put("localHandled", localHandled)
          .put("finalizationState", context.resultState));
      return;
    }
    // When the host did not handle a verified result, the context stays VERIFIED and recovery is
    // asked to offer it again. A context not yet verified is left as it is.
    if (!localHandled && "VERIFIED".equals(context.resultState)) {
      store.upsert(withState(context, "VERIFIED"));
      dispatcher.emit("PurchaseFinished", Json.object()
          .put("transactionKey", transactionKey)
          .put("localHandled", false)
          .put("finalizationState", "NOT_FINISHED"));
      requestRecovery(context, "host_retry", "HOST_NOT_HANDLED");
      return;
    }
    // Contexts not yet verified, and keys the host sent too early, get no event at all.
    if (!"VERIFIED".equals(context.resultState)) {
      return;
    }
    // If HOST_HANDLED cannot be saved, nothing is finalized and no event is sent.
    if (!store.upsert(withState(context, "HOST_HANDLED"))) {
      return;
    }
    // Everything except "non_consumable" is consumed, including "consumable" and any unrecognized
    // kind; non-consumables are only acknowledged.
    final boolean consume = !"non_consumable".equals(context.productKind);
    MainThreadExecutor.post(new Runnable() {
      @Override
      public void run() {
        String token = cryptoBox.unseal(context.purchaseTokenSealed);
        if (token == null || token.isEmpty()) {
          // No token to finalize: mark the context completed.
          store.upsert(withState(context, "COMPLETED"));
          dispatcher.emit("PurchaseFinished", Json.object()
              .put("transactionKey", transactionKey)
              .put("localHandled", true)
              .put("finalizationState", "COMPLETED"));
          return;
        }
        billing.finalizePurchase(token, consume);
      }
    });
  }

  /**
   * Recovers a persisted context: resubmits its purchase token, queries its server order,
   * or drops it when it has neither.
   */
  public void recoverContext(final OrderContext context, final String chain, final int attemptCount) {
    logPaymentTrace("recover_start", context, chain);
    String token = cryptoBox.unseal(context.purchaseTokenSealed);
    if (token == null || token.isEmpty()) {
      if (context.orderNo != null && !context.orderNo.isEmpty()) {
        if (gateway.supportsOrderQuery()) {
          gateway.queryOrder(context.orderNo, new BusinessGateway.Callback() {
            @Override
            public void onResult(final BusinessResult result) {
              MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                  // A successful query may supply the token or reward that verification needs.
                  if (result.ok) {
                    attachFactsFromQuery(context, result);
                  } else if (result.data.optInt("code", -1) == 400
                      || result.data.optInt("code", -1) == 404) {
                    store.delete(context.transactionKey);
                    endActiveFlowIfNeeded(context.transactionKey, true);
                  } else {
                    dispatcher.emit(
                        "RecoveryStateChanged",
                        Json.object().put("chain", chain).put("attempt", attemptCount));
                  }
                }
              });
            }
          });
        }
      } else {
        // Neither token nor server order — nothing to recover, delete.
        store.delete(context.transactionKey);
      }
      return;
    }
    String tokenHash = TransactionKeys.tokenHash(token);
    // Same token-hash gate as verifyContext, released after handling or on a synchronous throw.
    if (!paymentRequests.acquire(tokenHash)) {
      logPaymentTrace("request_in_flight_skipped", context, chain);
      return;
    }
    final PurchaseRequest request = new PurchaseRequest(
        context.productId, token, context.orderId == null ? "" : context.orderId,
        context.orderNo, buildAdapterContext(context, attemptCount));
    BusinessGateway.Callback callback = new BusinessGateway.Callback() {
      @Override
      public void onResult(final BusinessResult result) {
        MainThreadExecutor.post(new Runnable() {
          @Override
          public void run() {
            try { handleVerification(context, result, chain); }
            finally { paymentRequests.release(tokenHash); }
          }
        });
      }
    };
    try {
      if (context.orderNo == null || context.orderNo.isEmpty()) {
        gateway.recoverPurchase(request, callback);
      } else {
        gateway.submitPurchase(context.orderNo, context.productId, token,
            context.orderId == null ? "" : context.orderId, callback);
      }
    } catch (RuntimeException error) {
      paymentRequests.release(tokenHash);
      throw error;
    }
  }

  /**
   * Rebuilds a context from an order-query response and verifies it on the query_restore chain. A
   * response with neither reward nor token changes nothing. For example, a purchase_token without
   * reward stores "{}" as reward, seals the new token, sets PURCHASE_OBSERVED and verifies. A
   * renamed key deletes the old row only after the save succeeds.
   */
  private void attachFactsFromQuery(OrderContext context, BusinessResult result) {
    String rewardJson = extractRewardJson(result.data);
    String transactionKey = result.getTransactionKey();
    String token = result.data.optString("purchase_token", "");
    if (transactionKey.isEmpty()) {
      transactionKey = context.transactionKey;
    }
    if ("{}".equals(rewardJson) && token.isEmpty()) {
      return;
    }
    String sealed = token.isEmpty()
        ? context.purchaseTokenSealed
        : cryptoBox.seal(token);
    String tokenHash = token.isEmpty()
        ? context.purchaseTokenHash
        : TransactionKeys.tokenHash(token);
    String orderId = result.getOrderId().isEmpty() ? context.orderId : result.getOrderId();
    OrderContext updated = new OrderContext(
        transactionKey,
        context.source,
        context.productId, context.productKind, context.paymentBackendMode, context.orderNo,
        sealed, tokenHash, orderId, rewardJson,
        null, null, "PURCHASE_OBSERVED", context.purchaseState, context.attemptCount,
        context.createdAt, System.currentTimeMillis(), context.clientPurchaseId);
    if (!store.upsert(updated)) { return; }
    if (!transactionKey.equals(context.transactionKey)) {
      store.delete(context.transactionKey);
    }
    verifyContext(updated, "query_restore", 0);
  }

  /** Retries only the Play consume/acknowledge step; without a token the context is completed. */
  public void retryFinalization(OrderContext context) {
    // A context without a token is marked COMPLETED directly, with no PurchaseFinished event;
    // otherwise the consume rule matches finishPurchase.
    String token = cryptoBox.unseal(context.purchaseTokenSealed);
    if (token == null || token.isEmpty()) {
      store.upsert(withState(context, "COMPLETED")); return;
    }
    boolean consume = !"non_consumable".equals(context.productKind);
    billing.finalizePurchase(token, consume);
  }

  /**
   * Builds the JSON string sent with each verification. Given attempt 2 and catalog extras, the
   * result holds transactionKey, productKind, clientPurchaseId, orderNo ("" when absent),
   * paymentBackendMode, attemptCount 2, and the extras nested under "extra". Runtime products
   * carry "{}", so they send an empty "extra" object.
   */
  private String buildAdapterContext(OrderContext context, int attemptCount) {
    ProductInfo product = resolveProduct(context.productId);
    Json.Obj obj = Json.object()
        .put("transactionKey", context.transactionKey).put("productKind", context.productKind)
        .put("clientPurchaseId", context.clientPurchaseId)
        .put("orderNo", context.orderNo == null ? "" : context.orderNo)
        .put("paymentBackendMode", config.paymentBackendMode.name())
        .put("attemptCount", attemptCount);
    // Catalog extras extend, never override, canonical transaction fields.
    if (product != null && product.extraJson != null && !product.extraJson.isEmpty())
      obj.put("extra", Json.parse(product.extraJson));
    return obj.toString();
  }

  // ---- global recovery scheduling -----------------------------------------

  private void requestRecovery(OrderContext context, String chain, String code) {
    // The attempt count emitted is the context's stored one, not the attempt the caller passed.
    dispatcher.emit("RecoveryStateChanged", Json.object()
        .put("chain", chain).put("attempt", context.attemptCount));
    RecoveryDelegate delegate = recoveryDelegate;
    if (delegate != null) {
      delegate.scheduleRecovery(context, chain, code);
    }
  }

  public void setRecoveryDelegate(RecoveryDelegate delegate) {
    this.recoveryDelegate = delegate;
  }

  /** Hands purchases restored from Billing to the recovery delegate. */
  public void restorePurchases(List<Purchase> purchases) {
    // Restored purchases are dropped when no delegate is set.
    RecoveryDelegate delegate = recoveryDelegate;
    if (delegate != null) {
      delegate.onPurchasesRestored(purchases);
    }
  }

  /** Receives recovery requests and restored purchases. */
  public interface RecoveryDelegate {
    void scheduleRecovery(OrderContext context, String chain, String code);

    void onPurchasesRestored(List<Purchase> purchases);
  }

  /** Localized price from the cached product details, or "" when not cached. */
  public String cachedLocalizedPrice(String productId) {
    // Returns "" when no details are cached or the product has no one-time offer.
    ProductDetails details = billing.findDetails(productId);
    if (details == null) {
      return "";
    }
    ProductDetails.OneTimePurchaseOfferDetails offer =
        details.getOneTimePurchaseOfferDetails();
    return offer == null ? "" : offer.getFormattedPrice();
  }

  /** Primes the product-details cache for all runtime and enabled catalog products. */
  public void prefetchCatalogPrices() {
    // Runtime ids come first and duplicates collapse, so a product both registered and in the
    // catalog is queried once; disabled catalog products are left out.
    Set<String> identifiers = new LinkedHashSet<>(runtimeProducts.keySet());
    for (ProductInfo product : catalog.getProducts()) {
      if (product.enabled) {
        identifiers.add(product.productId);
      }
    }
    if (identifiers.isEmpty()) {
      return;
    }
    // The callback ignores both the details and the error code.
    billing.queryProducts(new ArrayList<>(identifiers), new BillingManager.ProductDetailsCallback() {
      @Override
      public void onResult(List<ProductDetails> details, String errorCode) {}
    });
  }

  // ---- helpers -------------------------------------------------------------

  private void failStart(String code, String message) {
    // Hides the UI and reports with the current activeClientPurchaseId but leaves the flag set;
    // callers release it through clearActiveFlow or directly.
    setPaymentUi(false);
    emitStartFailure(code, message, activeClientPurchaseId);
  }

  private void emitStartFailure(String code, String message, String clientPurchaseId) {
    // Only the code is logged; the message travels only in the event.
    SdkLogger.w("purchase start failed: " + code);
    dispatcher.emit("PurchaseStartFailed", Json.object()
        .put("ok", false).put("errorCode", code)
        .put("clientPurchaseId", clientPurchaseId == null ? "" : clientPurchaseId)
        .put("message", message));
    telemetry.trackBuiltIn("sdk_billing_result", Json.object().put("result", "start_failed").put("error_code", code));
  }

  private void setPaymentUi(boolean visible) {
    dispatcher.emit("PaymentUiStateChanged", Json.object()
        .put("visible", visible).put("messageKey", visible ? "payment_processing" : ""));
  }

  /**
   * Ends the flow only when the key is the active one. Otherwise, with dismissUi set and no busy
   * flow, it just hides the UI, so a stale result never hides the UI of a running flow.
   */
  private void endActiveFlowIfNeeded(String transactionKey, boolean dismissUi) {
    if (transactionKey != null && transactionKey.equals(activeFlowKey)) {
      activeFlowKey = null; flowBusy.set(false); setPaymentUi(false);
    } else if (dismissUi && !flowBusy.get()) {
      setPaymentUi(false);
    }
  }

  private OrderContext findContextByToken(String token) {
    // Looks a context up by the hash of a raw token, since contexts store only the hash and the
    // sealed token.
    return store.findByTokenHash(TransactionKeys.tokenHash(token));
  }

  /**
   * Returns "" when no flow is active or its context row is gone.
   */
  private String currentProductId() {
    OrderContext context = activeFlowKey == null ? null : store.find(activeFlowKey);
    return context == null ? "" : context.productId;
  }

  /**
   * Logs the transaction key and clientPurchaseId only as hashes, and shows the caller's copy of
   * the state next to the stored one, so stale copies are visible in logs.
   */
  private void logPaymentTrace(String phase, OrderContext context, String chain) {
    OrderContext latest = store.find(context.transactionKey);
    SdkLogger.i("payment_flow phase=" + phase
        + " chain=" + chain
        + " mode=" + config.paymentBackendMode.name()
        + " tokenHash=" + context.purchaseTokenHash
        + " txHash=" + TransactionKeys.tokenHash(context.transactionKey)
        + " clientHash=" + TransactionKeys.tokenHash(context.clientPurchaseId)
        + " state=" + context.resultState
        + " latestState=" + (latest == null ? "missing" : latest.resultState)
        + " active=" + context.transactionKey.equals(activeFlowKey));
  }

  /**
   * Only the first product of a multi-product purchase is used; a purchase with no products yields
   * "".
   */
  private static String firstProduct(Purchase purchase) {
    List<String> products = purchase.getProducts();
    return products != null && !products.isEmpty() ? products.get(0) : "";
  }

  /**
   * Prefers a "reward" object, then a "reward_json" string; for example {"reward_json":""} or a
   * response with neither gives "{}", which attachFactsFromQuery treats as no reward.
   */
  private static String extractRewardJson(JSONObject data) {
    JSONObject reward = data.optJSONObject("reward");
    if (reward != null) {
      return reward.toString();
    }
    String rewardJson = data.optString("reward_json", "");
    return rewardJson.isEmpty() ? "{}" : rewardJson;
  }

  /**
   * Returns an unsaved copy with a new resultState and updatedAt set to now; callers must upsert
   * it themselves.
   */
  private static OrderContext withState(OrderContext context, String newState) {
    return new OrderContext(
        context.transactionKey, context.source, context.productId,
        context.productKind, context.paymentBackendMode, context.orderNo,
        context.purchaseTokenSealed, context.purchaseTokenHash, context.orderId,
        context.rewardJson, context.grantId, context.projectionJson,
        newState, context.purchaseState, context.attemptCount, context.createdAt,
        System.currentTimeMillis(), context.clientPurchaseId);
  }

  /**
   * Same as withState but replaces the Play purchase state and keeps resultState.
   */
  private static OrderContext withPurchaseState(OrderContext context, int purchaseState) {
    return new OrderContext(
        context.transactionKey, context.source, context.productId,
        context.productKind, context.paymentBackendMode, context.orderNo,
        context.purchaseTokenSealed, context.purchaseTokenHash, context.orderId,
        context.rewardJson, context.grantId, context.projectionJson,
        context.resultState, purchaseState, context.attemptCount, context.createdAt,
        System.currentTimeMillis(), context.clientPurchaseId);
  }
}
