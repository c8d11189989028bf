/*
 * Holds one process-wide PriveBexSdkCore behind static methods and routes the host's calls to it.
 * init parses the config and builds the session store, gateway and cloud-save route. It then
 * creates the core and replays the listeners, consumable products and UI delegate collected
 * beforehand. A failed init reports its error code to the buffered listeners and the UI delegate,
 * then throws. init, addListener, signOut and shutdown serialize on one lock, while the other
 * calls read the volatile core once into a local and work on that snapshot. shutdown drops the
 * core and all buffered state, so a later init starts from an empty buffer.
 */
package com.privebex.sdk;

import android.app.Activity;
import android.content.Context;

import com.privebex.sdk.cloud.DirectCloudSaveRoute;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.restart.AppRestartBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point over a single PriveBexSdkCore. Listeners, consumable products and the UI
 * delegate supplied before init are buffered and handed to the core when init succeeds. Most other
 * calls do nothing, or return a neutral value, while core is null.
 */
public final class PriveBexSdk {
    /**
     * Host-implemented source of the current locale string.
     */
    public interface LocaleProviderBridge {
        String currentLocale();
    }

    /**
     * Guards core creation and teardown, and the choice in addListener between buffering a
     * listener and adding it to the core.
     */
    private static final Object LOCK = new Object();
    /**
     * Listeners added before init. They are replayed into the core on success, told of failure on
     * error, and used directly by requestStoreCatalog when no core exists. Copy-on-write lets them
     * be iterated while other threads add or remove.
     */
    private static final CopyOnWriteArrayList<PriveBexSdkListener> pendingListeners = new CopyOnWriteArrayList<>();
    /**
     * Every product list accepted by registerConsumableProducts, kept even after init and cleared
     * only by shutdown; init hands the whole list to the new core.
     */
    private static final CopyOnWriteArrayList<RuntimeProduct> pendingRuntimeProducts = new CopyOnWriteArrayList<>();
    /**
     * Null until init succeeds and again after shutdown; volatile so unlocked callers see the
     * latest value.
     */
    private static volatile PriveBexSdkCore core;
    private static volatile PriveBexSdkUiDelegate pendingUiDelegate;
    /**
     * Last activity attached or resumed; restartApplication passes it to AppRestartBridge, and
     * shutdown does not clear it.
     */
    private static volatile Activity hostActivity;
    private static volatile Context lastInitContext;
    private static volatile String lastInitConfigJson;
    /**
     * Error code from the most recent failed init, shown again by retryBootstrap; it starts as
     * CONFIG_INVALID, so a retry before any init reports that code.
     */
    private static volatile String lastInitErrorCode = "CONFIG_INVALID";

    private PriveBexSdk() {
    }

    public static void init(Context context, String configJson) {
        synchronized (LOCK) {
            // Recorded on every call, including repeat calls when a core already exists; a null
            // context is stored as null here and then fails below.
            lastInitContext = context == null ? null : context.getApplicationContext();
            lastInitConfigJson = configJson;
            // A second init does not rebuild anything: it only emits another success event through
            // the existing core.
            if (core != null) {
                core.dispatcher().emit("OnInitResult", Json.object().put("ok", true).put("errorCode", ""));
                return;
            }
            try {
                DirectSdkConfig config = DirectConfigParser.parse(configJson);
                // A null context throws NullPointerException here, which the catch turns into
                // SdkInitException with code CONFIG_INVALID and message "init failed:
                // NullPointerException".
                SdkPreferences prefs = new SdkPreferences(context.getApplicationContext());
                DirectSessionStore sessionStore = new DirectSessionStore(prefs);
                DirectBusinessGateway gateway = new DirectBusinessGateway(config, sessionStore);
                // The cloud-save route gets a lambda that checks whether the session store holds a
                // direct JWT, so the check is evaluated each time the route asks, not once at
                // init.
                PriveBexSdkCore created = PriveBexSdkCore.create(
                        context,
                        config,
                        gateway,
                        new DirectCloudSaveRoute(config, gateway.client(), () -> sessionStore.getDirectJwt() != null),
                        sessionStore,
                        pendingUiDelegate,
                        null,
                        "DIRECT_GAMECENTER");
                // The delegate is passed to create and is also set on the created core before core
                // is published.
                if (pendingUiDelegate != null) {
                    created.setUiDelegate(pendingUiDelegate);
                }
                // From this point core is visible to other threads; addListener waits for this
                // lock, so its calls reach the core after the pending ones are replayed.
                core = created;
                // The new core gets all products buffered so far; later registrations go to both
                // the buffer and the core.
                created.registerConsumableProducts(pendingRuntimeProducts);
                UiModuleBridge.ensureConnectivityUiListener();
                for (PriveBexSdkListener listener : pendingListeners) {
                    created.addListener(listener);
                }
                // Emitted only after the pending listeners have been added to the core, so they
                // are registered when the success event goes out.
                core.dispatcher().emit("OnInitResult", Json.object().put("ok", true).put("errorCode", ""));
            } catch (RuntimeException e) {
                // SdkInitException keeps its own code; any other RuntimeException, such as a
                // config parse error, maps to CONFIG_INVALID.
                String errorCode = e instanceof SdkInitException
                        ? ((SdkInitException) e).getErrorCode()
                        : "CONFIG_INVALID";
                // Only failures update this; a later successful init leaves the old code in place.
                lastInitErrorCode = errorCode;
                for (PriveBexSdkListener listener : pendingListeners) {
                    notifyInitFailed(listener, errorCode, e.getMessage());
                }
                notifyUiStartupError(errorCode);
                if (e instanceof SdkInitException) {
                    throw e;
                }
                // Callers always see SdkInitException. The original exception is not attached as a
                // cause; only its simple class name appears in the message.
                throw new SdkInitException("CONFIG_INVALID", "init failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Reads the buffered delegate once into a local, and shows a null or empty code as
     * CONFIG_INVALID. An exception from the delegate is logged by class name and not rethrown, so
     * init still throws its own exception afterwards.
     */
    private static void notifyUiStartupError(String errorCode) {
        PriveBexSdkUiDelegate delegate = pendingUiDelegate;
        if (delegate == null) {
            return;
        }
        try {
            delegate.showBootstrapError(Json.object()
                    .put("errorCode", errorCode == null || errorCode.isEmpty() ? "CONFIG_INVALID" : errorCode)
                    .toString());
        } catch (RuntimeException error) {
            SdkLogger.w("ui startup error dispatch failed: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Each listener gets its own runnable posted through MainThreadExecutor, so the event arrives
     * later, after init has already thrown. Null code or message become empty strings, and a
     * listener's RuntimeException is swallowed.
     */
    private static void notifyInitFailed(PriveBexSdkListener listener, String errorCode, String message) {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onEvent(
                            "OnInitResult",
                            Json.object()
                                    .put("ok", false)
                                    .put("errorCode", errorCode == null ? "" : errorCode)
                                    .put("message", message == null ? "" : message)
                                    .toString());
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    public static boolean isInitialized() {
        return core != null;
    }

    /**
     * Validates the whole list before storing any of it, so one bad entry rejects the call with
     * IllegalArgumentException and nothing is buffered; a null list is ignored.
     */
    public static void registerConsumableProducts(List<RuntimeProduct> products) {
        if (products == null) {
            return;
        }
        RuntimeProduct.validateConsumableProducts(products);
        pendingRuntimeProducts.addAll(products);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.registerConsumableProducts(products);
        }
    }

    public static void registerConsumableProducts(String productsJson) {
        // A null or blank string parses to an empty list, which registers nothing; malformed JSON
        // throws IllegalArgumentException from the parser.
        registerConsumableProducts(RuntimeProduct.parseJsonArray(productsJson));
    }

    /**
     * Updates the UI bridge even before init. The core's activity tracker is only told when a core
     * exists, and an activity attached earlier is not replayed to a later core.
     */
    public static void attachActivity(Activity activity) {
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.activityTracker().attach(activity);
        }
    }

    public static void detachActivity(Activity activity) {
        // Compared by reference, so detaching an older activity after a newer one was attached
        // leaves the newer one recorded.
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.activityTracker().detach(activity);
        }
    }

    /**
     * Same bookkeeping as attachActivity, but the core receives onHostResume rather than a tracker
     * attach.
     */
    public static void onHostResume(Activity activity) {
        hostActivity = activity;
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.onHostResume(activity);
        }
    }

    /**
     * Pause and stop leave hostActivity untouched.
     */
    public static void onHostPause(Activity activity) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.onHostPause(activity);
        }
    }

    public static void onHostStop(Activity activity) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.onHostStop(activity);
        }
    }

    public static void onHostDestroy(Activity activity) {
        if (hostActivity == activity) {
            hostActivity = null;
        }
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.onHostDestroy(activity);
        }
    }

    /**
     * Holds LOCK across the clears and shutdown; shutdown takes the same lock again, which Java's
     * reentrant monitors allow. Returns true with no core as well, and false if any step throws.
     * If clearing account state throws, shutdown is skipped and the core stays active.
     */
    public static boolean signOut() {
        synchronized (LOCK) {
            PriveBexSdkCore activeCore = core;
            try {
                if (activeCore != null) {
                    activeCore.clearLocalAccountState();
                    activeCore.clearGoogleCredentialState();
                }
                shutdown();
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    public static void shutdown() {
        synchronized (LOCK) {
            // core is cleared before the old core's shutdown runs, so concurrent unlocked callers
            // stop reaching it. Listeners, products and the UI delegate must be supplied again
            // before the next init.
            PriveBexSdkCore old = core;
            core = null;
            pendingUiDelegate = null;
            pendingRuntimeProducts.clear();
            pendingListeners.clear();
            if (old != null) {
                old.shutdown();
            }
        }
    }

    public static boolean signOutAndRestart() {
        // Restarts only when signOut returned true; hostActivity survives shutdown, so the restart
        // still gets the last activity.
        return signOut() && restartApplication();
    }

    public static boolean restartApplication() {
        return AppRestartBridge.restartApp(hostActivity);
    }

    public static void addListener(PriveBexSdkListener listener) {
        if (listener == null) {
            return;
        }
        // Taken under init's lock, so a listener is never buffered after init replayed the
        // pending ones.
        synchronized (LOCK) {
            PriveBexSdkCore activeCore = core;
            if (activeCore != null) {
                activeCore.addListener(listener);
            } else {
                // addIfAbsent keeps a listener added twice before init from being replayed twice.
                pendingListeners.addIfAbsent(listener);
            }
        }
    }

    /**
     * Not under LOCK: removes the listener from the buffer and, if a core exists, from the core.
     */
    public static void removeListener(PriveBexSdkListener listener) {
        pendingListeners.remove(listener);
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.removeListener(listener);
        }
    }

    /**
     * With a core present, the delegate goes only to the core and the buffer keeps its previous
     * value.
     */
    public static void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.setUiDelegate(delegate);
        } else {
            pendingUiDelegate = delegate;
        }
    }

    public static void bootstrap() {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            // The connectivity probe is started before the bootstrap flow on every call.
            activeCore.startConnectivityProbe();
            activeCore.bootstrap().bootstrap();
        }
    }

    /**
     * Does not retry init: without a core it only shows the last init error again through the
     * buffered UI delegate.
     */
    public static void retryBootstrap() {
        if (core != null) {
            bootstrap();
        } else {
            notifyUiStartupError(lastInitErrorCode);
        }
    }

    public static void loginInteractive() {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.bootstrap().loginInteractive();
        }
    }

    public static void acceptLegalDocuments() {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.bootstrap().acceptLegalDocuments();
        }
    }

    public static boolean hasAcceptedCurrentTerms() {
        PriveBexSdkCore activeCore = core;
        return activeCore != null && activeCore.hasAcceptedCurrentTerms();
    }

    public static boolean isSignedIn() {
        PriveBexSdkCore activeCore = core;
        // Passes the current time in whole Unix seconds; integer division drops the remainder,
        // e.g. 12,345,678 ms becomes 12,345.
        return activeCore != null && activeCore.sessionStore().isSignedIn(System.currentTimeMillis() / 1000L);
    }

    public static String getUserId() {
        PriveBexSdkCore activeCore = core;
        return activeCore == null ? null : activeCore.sessionStore().getUserId();
    }

    public static String getDisplayName() {
        PriveBexSdkCore activeCore = core;
        return activeCore == null ? null : activeCore.sessionStore().getDisplayName();
    }

    public static void startPurchase(String productId) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.purchaseFlow().startPurchase(productId);
        }
    }

    /**
     * true means the request was handed to the purchase flow, not that the purchase succeeded;
     * false only when no core exists.
     */
    public static boolean startConsumablePurchase(String productId, String clientPurchaseId) {
        PriveBexSdkCore activeCore = core;
        if (activeCore == null) {
            return false;
        }
        activeCore.purchaseFlow().startConsumablePurchase(productId, clientPurchaseId);
        return true;
    }

    public static boolean canUsePayments() {
        PriveBexSdkCore activeCore = core;
        return activeCore != null && activeCore.purchaseFlow().canUsePayments();
    }

    public static String getLocalizedProductPrice(String productId) {
        PriveBexSdkCore activeCore = core;
        // Empty string without a core; with one, the price comes from the purchase flow's
        // cachedLocalizedPrice.
        return activeCore == null ? "" : activeCore.purchaseFlow().cachedLocalizedPrice(productId);
    }

    public static void finishPurchase(String transactionKey, boolean localHandled) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.purchaseFlow().finishPurchase(transactionKey, localHandled);
        }
    }

    public static void requestBootstrapExit(String reason) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.bootstrap().requestExit(reason);
        }
    }

    public static void showTip(String message) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.showTip(message);
        }
    }

    public static String getConnectivityStatus() {
        PriveBexSdkCore activeCore = core;
        // Returns an empty JSON object before init.
        return activeCore == null ? "{}" : activeCore.connectivitySnapshotJson();
    }

    /**
     * Not buffered: a provider set before init is dropped, so this must be called after init
     * succeeds. The same holds for setMergeCallback and setLocaleProvider.
     */
    public static void setSnapshotProvider(SnapshotProvider provider) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.setSnapshotProvider(provider);
        }
    }

    public static void setMergeCallback(MergeCallback callback) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.setMergeCallback(callback);
        }
    }

    public static void markCloudDirty(String reason) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.cloud().markCloudDirty(reason);
        }
    }

    public static void saveCloudNow(String reason) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.cloud().saveCloudNow(reason);
        }
    }

    public static String getCachedRemoteSnapshot() {
        PriveBexSdkCore activeCore = core;
        return activeCore == null ? "{}" : activeCore.cloud().getCachedRemoteSnapshot();
    }

    public static boolean checkpointCloudLocal() {
        PriveBexSdkCore activeCore = core;
        return activeCore != null && activeCore.cloud().checkpointLocal();
    }

    /** Requests the store catalog and emits the result as a StoreCatalogResult event tagged with the requestId. */
    public static void requestStoreCatalog(String requestId) {
        // The lambda reads core again when the result arrives. Without a core, the overload below
        // calls it at once on the caller's thread with an SDK_NOT_READY result, which is then
        // delivered to each buffered listener through MainThreadExecutor.
        requestStoreCatalog(resultJson -> {
            JSONObject payload = Json.parseObj(resultJson);
            try {
                // A null requestId is sent as empty; a JSONException from put is ignored and the
                // payload is sent untagged.
                payload.put("requestId", requestId == null ? "" : requestId);
            } catch (JSONException ignored) {}
            PriveBexSdkCore activeCore = core;
            if (activeCore != null) {
                activeCore.dispatcher().emit("StoreCatalogResult", payload);
            } else {
                MainThreadExecutor.post(() -> {
                    for (PriveBexSdkListener listener : pendingListeners) {
                        listener.onEvent("StoreCatalogResult", payload.toString());
                    }
                });
            }
        });
    }

    /** The callback is invoked synchronously with a failure result when the SDK is not initialized. */
    public static void requestStoreCatalog(SdkResultCallback callback) {
        if (callback == null) {
            return;
        }
        PriveBexSdkCore activeCore = core;
        if (activeCore == null) {
            callback.onResult(PriveBexSdkCore.storeCatalogFailureJson("SDK_NOT_READY", "sdk not initialized"));
            return;
        }
        activeCore.requestStoreCatalog(callback);
    }

    public static void redeemCode(String code) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.redeemManager().redeemCode(code);
        }
    }

    public static void trackEvent(String eventName, String paramsJson) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.telemetry().track(eventName, paramsJson);
        }
    }

    public static void flushTelemetry() {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            activeCore.telemetry().flushTelemetry();
        }
    }

    public static String getUiConfiguration() {
        PriveBexSdkCore activeCore = core;
        if (activeCore == null) {
            return "{}";
        }
        CommonSdkConfig config = activeCore.config();
        // Missing assets become empty strings and a missing locale becomes auto; before init the
        // whole result is {}.
        return Json.object()
                .put("themeAsset", config.uiThemeAsset == null ? "" : config.uiThemeAsset)
                .put("stringsOverrideAsset", config.uiStringsOverrideAsset == null ? "" : config.uiStringsOverrideAsset)
                .put("locale", config.locale == null ? "auto" : config.locale)
                .put("requireAgreementCheckbox", config.requireAgreementCheckbox)
                .toString();
    }

    public static void setLocaleProvider(LocaleProviderBridge provider) {
        PriveBexSdkCore activeCore = core;
        if (activeCore != null) {
            // A null bridge passes null to the core; otherwise currentLocale is adapted as a
            // method reference.
            activeCore.setLocaleProvider(provider == null ? null : provider::currentLocale);
        }
    }
}
