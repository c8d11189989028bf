/*
 * Builds and wires the SDK's subsystems (event dispatch, preferences, session, billing, purchase
 * flow, order recovery, telemetry, cloud save, redeem, legal text, UI coordination and bootstrap)
 * and then acts as the host that the bootstrap state machine calls back into. Callers construct it
 * through create, which checks the context, classpath dependencies, UI availability and bundled
 * assets before calling the package-private constructor. Bootstrap drives billing initialization,
 * the first cloud sync and startup recovery through the Host methods, and onReady then flushes
 * telemetry and schedules background recovery. Host lifecycle calls, network restoration and
 * shutdown fan out to the same shared components, and a volatile shutdown flag makes late posted
 * callbacks do nothing.
 */
package com.privebex.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.RuntimeProduct;
import com.privebex.sdk.SdkInitException;
import com.privebex.sdk.SdkResultCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionRefresher;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.bootstrap.BootstrapStage;
import com.privebex.sdk.bootstrap.BootstrapStateMachine;
import com.privebex.sdk.cloud.CloudSaveManager;
import com.privebex.sdk.cloud.CloudSaveRoute;
import com.privebex.sdk.cloud.MergeRulesParser;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.net.HttpTransport;
import com.privebex.sdk.recovery.OrderRecoveryEngine;
import com.privebex.sdk.redeem.RedeemManager;
import com.privebex.sdk.telemetry.TelemetryManager;
import com.privebex.sdk.telemetry.TelemetryQueueStore;
import com.privebex.sdk.ui.UiCoordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Passes itself as the last argument to BootstrapStateMachine, so stage work the machine schedules
 * lands in the Host overrides below.
 */
public final class PriveBexSdkCore implements BootstrapStateMachine.Host {
    /**
     * Optional host hook that resolveLocale consults only when the config does not fix a locale; a
     * null, empty or throwing result falls through to the device locale.
     */
    public interface LocaleProvider {
        String currentLocale();
    }

    /**
     * Mirrors logger output into the dispatcher so listeners receive SdkLog entries as ordinary
     * events; every other event name is ignored.
     */
    private static final class SdkLoggerMirror implements PriveBexSdkListener {
        private final EventDispatcher dispatcher;

        SdkLoggerMirror(EventDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override public void onEvent(String eventName, String payloadJson) {
            // Entries that arrive while the dispatcher reports it is already dispatching are
            // dropped, which keeps a listener that logs from feeding its own log line back into
            // the dispatcher.
            if (!"SdkLog".equals(eventName) || dispatcher.isDispatching()) return;
            // A payload that is not valid JSON is discarded silently, so a malformed log entry
            // cannot throw back into the logger.
            try { dispatcher.emit(eventName, new JSONObject(payloadJson)); }
            catch (Exception ignored) { }
        }
    }

    private final Context appContext;
    private final CommonSdkConfig config;
    private final ProductCatalog catalog;
    private final MergeRulesParser.ParsedRules mergeRules;
    private final BusinessGateway gateway;
    private final EventDispatcher dispatcher;
    private final SdkPreferences prefs;
    private final ActivityTracker activityTracker;
    private final SessionStore sessionStore;
    private final CryptoBox cryptoBox;
    private final HttpTransport transport;
    private final GoogleIdClient googleClient;
    private final BillingManager billing;
    private final OrderContextStore orderStore;
    private final PurchaseFlowController purchaseFlow;
    private final OrderRecoveryEngine recovery;
    private final TelemetryManager telemetry;
    private final CloudSaveManager cloud;
    private final RedeemManager redeem;
    private final LegalRepository legalRepository;
    private final UiCoordinator uiCoordinator;
    private final BootstrapStateMachine bootstrap;
    private final AppConnectivityMonitor connectivityMonitor;
    private final SessionRefresher sessionRefresher;
    /**
     * Callbacks waiting on the single in-flight store catalog request; this list is also the lock
     * that guards catalogRequestGeneration.
     */
    private final List<SdkResultCallback> catalogWaiters = new ArrayList<>();
    private volatile TelemetryEventMapper telemetryEventMapper;
    /**
     * Kept so that shutdown can detach exactly this listener from billing; the registered flag
     * below limits registration to once until shutdown resets it.
     */
    private volatile BillingManager.Listener billingCoreListener;
    private volatile boolean billingListenerRegistered;
    private volatile BootstrapStateMachine.BillingInitCallback billingInitCallback;
    /**
     * Raised when a request starts and again when it completes, so a late answer is rejected.
     * Example: the first caller sets it to 1, the gateway response completes generation 1 and
     * raises it to 2, and the timeout for generation 1 then finds 2 and returns.
     */
    private long catalogRequestGeneration;
    private volatile SnapshotProvider snapshotProvider;
    private volatile MergeCallback mergeCallback;
    private volatile PriveBexSdkUiDelegate uiDelegate;
    private volatile LocaleProvider customLocaleProvider;
    /**
     * Set first in shutdown and checked by posted runnables and billing callbacks, so work queued
     * earlier becomes a no-op.
     */
    private volatile boolean shutdown;
    private volatile NetworkMonitor.Registration networkRegistration;
    private final SdkLoggerMirror logMirror;

    /**
     * Package-private so that construction goes through create's validation. Wiring order matters:
     * telemetry exists before the purchase flow, recovery, cloud and redeem managers that take it,
     * and the purchase flow exists before recovery.
     */
    PriveBexSdkCore(
        Context appContext,
        CommonSdkConfig config,
        ProductCatalog catalog,
        MergeRulesParser.ParsedRules mergeRules,
        BusinessGateway gateway,
        CloudSaveRoute cloudRoute,
        SessionStore sessionStore,
        SessionRefresher sessionRefresher,
        String transportName
    ) {
        this.appContext = appContext;
        this.config = config;
        this.catalog = catalog;
        this.mergeRules = mergeRules;
        this.gateway = gateway;
        dispatcher = new EventDispatcher();
        prefs = new SdkPreferences(appContext);
        activityTracker = new ActivityTracker();
        this.sessionStore = sessionStore;
        cryptoBox = new CryptoBox(config.secureStoreEnabled);
        transport = new HttpTransport((int) config.timeoutMillis());
        // Adapts MainThreadExecutor to the Executor interface so the Google ID client is given
        // work that is scheduled on the main thread.
        Executor main = command -> MainThreadExecutor.post(command);
        googleClient = new GoogleIdClient(appContext, config, main, activityTracker);
        billing = new BillingManager(appContext);
        orderStore = new OrderContextStore(appContext);
        TelemetryQueueStore telemetryQueue = new TelemetryQueueStore(appContext);
        telemetry = new TelemetryManager(config, dispatcher, transport, telemetryQueue, prefs, sessionStore);
        telemetry.setApplicationContextProvider(() -> appContext);
        legalRepository = new LegalRepository(gateway);
        purchaseFlow = new PurchaseFlowController(config, dispatcher, activityTracker, billing, orderStore, cryptoBox, gateway, telemetry, catalog);
        recovery = new OrderRecoveryEngine(config, billing, orderStore, purchaseFlow, telemetry);
        purchaseFlow.setAccountIdentityProvider(sessionStore::getUserId);
        // Method references instead of current values let the cloud manager see a snapshot
        // provider or merge callback that is set after construction through the setters.
        cloud = new CloudSaveManager(appContext, config, dispatcher, cloudRoute, prefs, telemetry, this::snapshotProvider, this::mergeCallback);
        cloud.setRulesProvider(() -> mergeRules);
        redeem = new RedeemManager(config, dispatcher, gateway, prefs, telemetry);
        // The UI coordinator also reads the delegate through a method reference, so setUiDelegate
        // takes effect for later events.
        uiCoordinator = new UiCoordinator(this::uiDelegate);
        dispatcher.addListener(uiCoordinator);
        TelemetryEventMapper mapper = new TelemetryEventMapper(telemetry);
        mapper.setInitContext(transportName, config.uiEnabled);
        dispatcher.addListener(mapper);
        // Kept in a volatile field so that onStageChanged can add READY-stage context to the same
        // mapper later.
        telemetryEventMapper = mapper;
        bootstrap = new BootstrapStateMachine(config, dispatcher, prefs, sessionStore, legalRepository, googleClient, this::uiDelegate, this::resolveLocale, gateway, this);
        // When the gateway supplies no probe targets, the app id and server URL become empty
        // strings instead of null.
        ConnectivityProbeTargets targets = gateway.connectivityProbeTargets();
        cloud.setIdentityProvider(targets == null ? "" : targets.appId, sessionStore::getUserId);
        connectivityMonitor = new AppConnectivityMonitor(
                targets == null ? "" : targets.serverBaseUrl,
                targets == null ? "" : targets.appId);
        connectivityMonitor.setSink(new AppConnectivityMonitor.Sink() {
            // Snapshots are re-posted to the main thread, and any that run after shutdown reach
            // neither the UI bridge nor the cleared dispatcher.
            @Override public void onSnapshot(final AppConnectivityMonitor.Snapshot snapshot) {
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        if (shutdown) return;
                        UiModuleBridge.publishConnectivitySnapshot(snapshot.toJsonString());
                        dispatcher.emit("ConnectivityStateChanged", snapshot.toJson());
                    }
                });
            }
        });
        // Held in a field so that shutdown can remove this exact mirror from the logger.
        logMirror = new SdkLoggerMirror(dispatcher);
        SdkLogger.addMirror(logMirror);
        this.sessionRefresher = sessionRefresher;
        networkRegistration = NetworkMonitor.register(appContext, this::onNetworkRestored);
    }

    public CommonSdkConfig config() { return config; }
    public ProductCatalog catalog() { return catalog; }
    public EventDispatcher dispatcher() { return dispatcher; }
    public BootstrapStateMachine bootstrap() { return bootstrap; }
    public ActivityTracker activityTracker() { return activityTracker; }
    public PurchaseFlowController purchaseFlow() { return purchaseFlow; }
    public void registerConsumableProducts(List<RuntimeProduct> products) { purchaseFlow.registerConsumableProducts(products); }
    public OrderRecoveryEngine recovery() { return recovery; }
    public TelemetryManager telemetry() { return telemetry; }
    public CloudSaveManager cloud() { return cloud; }
    public RedeemManager redeemManager() { return redeem; }
    /**
     * Coalesces concurrent catalog queries: every caller's callback is
     * fulfilled by the same shared gateway request. A 15 second timeout
     * guarantees that waiting callbacks are completed.
     */
    public void requestStoreCatalog(SdkResultCallback callback) {
        // A null callback is ignored and starts no request.
        if (callback == null) return;
        long generation;
        synchronized (catalogWaiters) {
            catalogWaiters.add(callback);
            // Only the first waiter starts a request; later callers join the list and are answered
            // by completeCatalog. Example: three calls before a response produce one gateway
            // request and three onResult calls with the same JSON.
            if (catalogWaiters.size() > 1) return;
            generation = ++catalogRequestGeneration;
        }
        // The timeout runs on the main looper whatever thread the caller is on.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> completeCatalog(generation, storeCatalogFailureJson(
                "NETWORK_ERROR", "store catalog request timed out"));
        timeoutHandler.postDelayed(timeout, 15_000L);
        try {
            gateway.requestStoreCatalog(result -> {
                // The pending timeout is removed first; if it has already fired, the generation
                // check in completeCatalog drops this late result.
                timeoutHandler.removeCallbacks(timeout);
                completeCatalog(generation, storeCatalogJson(result));
            });
        } catch (RuntimeException ex) {
            timeoutHandler.removeCallbacks(timeout);
            completeCatalog(generation, storeCatalogFailureJson(
                    "NETWORK_ERROR", "store catalog request failed"));
        }
    }

    /**
     * Whichever of the response, the timeout or the exception arrives first answers the waiters;
     * the other two find a newer generation or an empty list and return.
     */
    private void completeCatalog(long generation, String json) {
        List<SdkResultCallback> waiters;
        synchronized (catalogWaiters) {
            if (generation != catalogRequestGeneration || catalogWaiters.isEmpty()) return;
            // The list is copied and cleared under the lock, and the callbacks run later on the
            // main thread outside it, so a callback that calls requestStoreCatalog again starts a
            // fresh request.
            waiters = new ArrayList<>(catalogWaiters);
            catalogWaiters.clear();
            catalogRequestGeneration++;
        }
        MainThreadExecutor.post(() -> {
            for (SdkResultCallback waiter : waiters) {
                // An exception from one waiter is swallowed so the remaining waiters still receive
                // the result.
                try { waiter.onResult(json); } catch (RuntimeException ignored) {}
            }
        });
    }

    /** Routes express success only as code 0 and business error strings in error_code. */
    private static String storeCatalogJson(BusinessResult result) {
        // Worked case: a null result gives httpStatus 0, code -1, message "no gateway result", an
        // empty data object and an empty error_code.
        boolean success = result != null && result.ok;
        return Json.object()
                .put("httpStatus", result == null ? 0 : result.httpStatus)
                .put("code", success ? 0 : -1)
                .put("message", routeMessage(success, result))
                .put("data", success && result.data != null ? result.data : Json.object())
                .put("error_code", success || result == null ? "" : result.errorCode)
                .toString();
    }

    private static String routeMessage(boolean success, BusinessResult result) {
        if (success) return "ok";
        if (result == null) return "no gateway result";
        // A failed result with a null or empty message reports its error code as the message.
        return result.message == null || result.message.isEmpty() ? result.errorCode : result.message;
    }

    /**
     * Used for the timeout and exception paths, and public for other callers; null arguments
     * become empty strings.
     */
    public static String storeCatalogFailureJson(String errorCode, String message) {
        return Json.object()
                .put("httpStatus", 0)
                .put("code", -1)
                .put("message", message == null ? "" : message)
                .put("data", Json.object())
                .put("error_code", errorCode == null ? "" : errorCode)
                .toString();
    }

    public SessionStore sessionStore() { return sessionStore; }
    /** Cancels any pending Google sign-in and clears the stored credential state. */
    public void clearGoogleCredentialState() {
        googleClient.cancelPending();
        googleClient.clearCredentialState();
    }
    /** Clears all locally cached account state. */
    public void clearLocalAccountState() {
        // Only these four preference keys are removed; other SdkPreferences entries stay.
        cloud.resetAccountSession();
        sessionStore.clear();
        prefs.remove("last_remote_snapshot");
        prefs.remove("cloud_dirty");
        prefs.remove("cloud_dirty_reason");
        prefs.remove("last_redeem_result");
    }
    GoogleIdClient googleClient() { return googleClient; }
    public boolean isReady() { return bootstrap.isReady(); }
    public void startConnectivityProbe() { connectivityMonitor.start(); }
    public void stopConnectivityProbe() { connectivityMonitor.stop(); }
    public String connectivitySnapshotJson() { return connectivityMonitor.snapshot().toJsonString(); }
    public boolean hasAcceptedCurrentTerms() { return bootstrap.hasAcceptedCurrentTerms(); }

    /**
     * Only the READY stage matters here; the mapper records payment availability and cloud state
     * as they are at that moment.
     */
    @Override public void onStageChanged(BootstrapStage stage) {
        if (stage != BootstrapStage.READY) return;
        TelemetryEventMapper mapper = telemetryEventMapper;
        if (mapper != null) mapper.setReadyContext(purchaseFlow.canUsePayments(), cloud.getState());
    }

    @Override public void onBillingInitialize(BootstrapStateMachine.BillingInitCallback callback) {
        // Overwritten on every call, so a repeated initialization reports to the newest bootstrap
        // callback.
        billingInitCallback = callback;
        // Double-checked locking registers the core billing listener at most once, while
        // billing.initialize below still runs on every call.
        if (!billingListenerRegistered) {
            synchronized (this) {
                if (!billingListenerRegistered) {
                    BillingManager.Listener listener = new BillingManager.Listener() {
                        @Override public void onBillingReady(boolean ready, String message) {
                            if (shutdown) return;
                            // Availability goes to the purchase flow first, prices are prefetched
                            // only when billing is ready, and then the bootstrap callback hears
                            // the result.
                            purchaseFlow.onBillingAvailability(ready);
                            if (ready) purchaseFlow.prefetchCatalogPrices();
                            BootstrapStateMachine.BillingInitCallback cb = billingInitCallback;
                            if (cb != null) cb.onResult(ready, message);
                        }
                        // Purchase results and observed purchases are ignored by this listener.
                        @Override public void onPurchaseOperationResult(String purchaseToken, boolean ok, int responseCode, boolean finalized) { }
                        @Override public void onPurchasesObserved(List<Purchase> purchases) { }
                    };
                    billingCoreListener = listener;
                    billing.addListener(listener);
                    billingListenerRegistered = true;
                }
            }
        }
        billing.initialize();
    }
    /**
     * Adapts the bootstrap callbacks to the cloud manager's result callback, and on the next line
     * to the recovery engine's.
     */
    @Override public void onCloudInitialSync(BootstrapStateMachine.CloudSyncCallback callback) { cloud.initialSync(callback::onResult); }
    @Override public void onStartupRecovery(BootstrapStateMachine.RecoveryCallback callback) { recovery.runStartupRecovery(callback::onResult); }
    @Override public void onReady() {
        // The connectivity probe stops once bootstrap completes; startConnectivityProbe can
        // restart it.
        stopConnectivityProbe();
        telemetry.maybeFlush(true);
        recovery.scheduleBackgroundRecovery();
        // The session refresher is optional, and a null one is skipped here and in onHostResume.
        if (sessionRefresher != null) sessionRefresher.refreshIfNeeded();
    }

    private SnapshotProvider snapshotProvider() { return snapshotProvider; }
    private MergeCallback mergeCallback() { return mergeCallback; }
    private PriveBexSdkUiDelegate uiDelegate() { return uiDelegate; }

    /** Config locale override beats custom provider beats device locale. */
    private String resolveLocale() {
        // Worked cases: a config locale of "de" returns "de" at once; "auto" or empty falls
        // through; a device locale with language fr and country CA gives "fr-CA", and one without
        // a country gives "fr"; if everything fails the result is "en".
        if (config.locale != null && !config.locale.isEmpty() && !"auto".equalsIgnoreCase(config.locale)) return config.locale;
        LocaleProvider provider = customLocaleProvider;
        if (provider != null) {
            try {
                String value = provider.currentLocale();
                if (value != null && !value.isEmpty()) return value;
            } catch (Exception ignored) { }
        }
        try {
            Locale locale = appContext.getResources().getConfiguration().getLocales().get(0);
            if (locale != null) return locale.getCountry().isEmpty()
                    ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
        } catch (Exception ignored) { }
        return "en";
    }

    /**
     * Registered with NetworkMonitor in the constructor; after shutdown it does nothing.
     */
    private void onNetworkRestored() {
        if (shutdown) return;
        cloud.onNetworkRestored();
        telemetry.maybeFlush(true);
        recovery.scheduleBackgroundRecovery();
    }

    public void setSnapshotProvider(SnapshotProvider provider) { snapshotProvider = provider; }
    public void setMergeCallback(MergeCallback callback) { mergeCallback = callback; }
    public void setUiDelegate(PriveBexSdkUiDelegate delegate) { uiDelegate = delegate; }
    public void showTip(String message) {
        PriveBexSdkUiDelegate delegate = uiDelegate;
        // With no delegate the tip is dropped; a null message is shown as an empty string.
        if (delegate != null) delegate.showTip(message == null ? "" : message);
    }
    public void setLocaleProvider(LocaleProvider provider) { customLocaleProvider = provider; }
    public void addListener(PriveBexSdkListener listener) { dispatcher.addListener(listener); }
    public void removeListener(PriveBexSdkListener listener) { dispatcher.removeListener(listener); }

    public void onHostResume(Activity activity) {
        activityTracker.onResume(activity);
        // The cloud is nudged only once bootstrap is ready, while recovery scheduling and the
        // session refresh run on every resume.
        if (isReady()) cloud.onNetworkRestored();
        recovery.scheduleBackgroundRecovery();
        if (sessionRefresher != null) sessionRefresher.refreshIfNeeded();
    }
    public void onHostPause(Activity activity) { activityTracker.onPause(activity); }
    /**
     * Stopping the host flushes telemetry immediately after the cloud manager's stop handling.
     */
    public void onHostStop(Activity activity) { cloud.onHostStop(); telemetry.maybeFlush(true); }
    public void onHostDestroy(Activity activity) { activityTracker.detach(activity); }

    public void shutdown() {
        // The flag is set before any teardown so that callbacks already queued see it and return.
        shutdown = true;
        cloud.resetAccountSession();
        bootstrap.shutdown();
        connectivityMonitor.stop();
        UiModuleBridge.setConnectivityUiListener(null);
        // The registration is read and nulled before unregistering, so a repeated shutdown does
        // not unregister twice.
        NetworkMonitor.Registration registration = networkRegistration;
        networkRegistration = null;
        if (registration != null) registration.unregister();
        dispatcher.clearListeners();
        SdkLogger.removeMirror(logMirror);
        billing.removeListener(purchaseFlow);
        BillingManager.Listener core = billingCoreListener;
        billingCoreListener = null;
        if (core != null) billing.removeListener(core);
        // Resetting the flag lets a later onBillingInitialize register a fresh core listener.
        billingListenerRegistered = false;
        billingInitCallback = null;
        // The main-thread executor is shut down last, after every component that might post to it.
        MainThreadExecutor.shutdown();
    }

    public static PriveBexSdkCore create(
        Context rawContext,
        CommonSdkConfig config,
        BusinessGateway gateway,
        CloudSaveRoute cloudRoute,
        SessionStore sessionStore,
        PriveBexSdkUiDelegate uiDelegate,
        SessionRefresher sessionRefresher,
        String transportName
    ) {
        // A null context is rejected before any other check; the application context is stored
        // instead of the given one.
        if (rawContext == null) throw new SdkInitException("CONFIG_INVALID", "application context is null");
        Context appContext = rawContext.getApplicationContext();
        verifyOfflineDependencies();
        // Built-in UI needs either a host delegate or the UI module on the classpath; otherwise
        // creation fails with CONFIG_INVALID.
        if (config.uiEnabled && uiDelegate == null && !UiModuleBridge.isUiModuleAvailable()) {
            throw new SdkInitException("CONFIG_INVALID",
                    "built-in UI is unavailable; install chgamesdk-ui or register a host UI delegate");
        }
        ProductCatalog catalog = ProductCatalog.parse(AssetReader.read(appContext, config.productCatalogAsset));
        String mergeText = AssetReader.read(appContext, config.mergeRulesAsset);
        // A missing merge rules asset fails creation with MERGE_RULE_INVALID, while the product
        // catalog text goes straight to ProductCatalog.parse.
        if (mergeText == null) throw new SdkInitException("MERGE_RULE_INVALID", "merge rules asset not found: " + config.mergeRulesAsset);
        MergeRulesParser.ParsedRules mergeRules = MergeRulesParser.parse(mergeText);
        // Log level: 0 verbose, 1 info, 2 warn, 3 error.
        SdkLogger.install(new AndroidLogSink(), "verbose".equals(config.logLevel) ? 0
                : "error".equals(config.logLevel) ? 3
                : "warn".equals(config.logLevel) ? 2 : 1);
        SdkLogger.i("sdk initialized");
        return new PriveBexSdkCore(appContext, config, catalog, mergeRules, gateway, cloudRoute, sessionStore, sessionRefresher, transportName);
    }

    private static void verifyOfflineDependencies() {
        // Setting the chsdk.jvm.test system property to "true" skips this check.
        if ("true".equals(System.getProperty("chsdk.jvm.test"))) return;
        String[][] mandatory = {
                {"androidx.credentials.CredentialManager", "androidx.credentials:credentials"},
                {"com.android.billingclient.api.BillingClient", "com.android.billingclient:billing"}
        };
        for (String[] dependency : mandatory) {
            // Throwable is caught so that loader errors, not only ClassNotFoundException, are
            // reported as DEPENDENCY_INVALID with the missing artifact's coordinate.
            try { Class.forName(dependency[0]); }
            catch (Throwable ex) {throw new SdkInitException("DEPENDENCY_INVALID", "offline dependency missing on classpath: " + dependency[1]);}
        }
    }
}
