/*
 * Exposes the SDK's static API to a Unity host as instance methods, mostly as direct
 * pass-throughs. initialize must run first: it stores the activity that installBuiltinUi and the
 * onHost* lifecycle methods use, and those methods skip their SDK calls while it is null. SDK
 * events reach the host through one fixed listener that reads the current eventListener. Store
 * catalog requests are raced against a main-thread timeout, and a shared flag lets only the first
 * outcome reach the host.
 */
package com.privebex.sdk.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.SdkInitException;
import com.privebex.sdk.SdkResultCallback;
import com.privebex.sdk.SnapshotProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java facade for Unity that forwards calls to {@link PriveBexSdk}.
 */
public final class PriveBexSdkUnityBridge {
    /**
     * Twenty seconds; after this the host receives timeoutJson() and any later real catalog result
     * is dropped.
     */
    private static final long STORE_CATALOG_BRIDGE_TIMEOUT_MS = 20_000L;

    /**
     * Set only by initialize, and set before SDK init runs, so it stays assigned even when init
     * then throws.
     */
    private Activity activity;
    private UnityEventListener eventListener;
    private UnitySnapshotProvider snapshotProvider;
    // One SDK listener per bridge, so a repeated initialize does not register another one. It
    // reads eventListener at event time, so attachUnity may be called before or after initialize.
    private final PriveBexSdkListener sdkListener = new PriveBexSdkListener() {
        @Override
        public void onEvent(String name, String dataJson) {
            if (eventListener != null) {
                eventListener.onUnityEvent(name, dataJson);
            }
        }
    };

    public void attachUnity(final UnityEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * A null activity throws before any state changes or listener registration. When init fails,
     * the error screen is attempted and the same exception is rethrown, so attachActivity runs
     * only after a successful init.
     */
    public void initialize(final Activity unityActivity, final String publicConfigJson) {
        if (unityActivity == null) {
            throw new IllegalArgumentException("Unity currentActivity is unavailable");
        }
        this.activity = unityActivity;
        // Registered before init so events raised during init are forwarded.
        PriveBexSdk.addListener(sdkListener);
        try {
            PriveBexSdk.init(unityActivity.getApplicationContext(), publicConfigJson);
        } catch (RuntimeException fatalError) {
            // The screen is shown on the Unity activity before the exception leaves, while the
            // host can still display it.
            showStartupError(unityActivity, errorCodeOf(fatalError));
            throw fatalError;
        }
        PriveBexSdk.attachActivity(unityActivity);
    }

    /**
     * Only an SdkInitException with a non-empty code keeps its own code; a null or empty code, or
     * any other RuntimeException such as IllegalStateException, yields "CONFIG_INVALID".
     */
    private static String errorCodeOf(final RuntimeException fatalError) {
        if (fatalError instanceof SdkInitException) {
            String errorCode = ((SdkInitException) fatalError).getErrorCode();
            if (errorCode != null && !errorCode.isEmpty()) {
                return errorCode;
            }
        }
        return "CONFIG_INVALID";
    }

    /**
     * Looked up by reflection, so this compiles and runs without the UI class. For errorCode
     * CONFIG_INVALID the method receives {"errorCode":"CONFIG_INVALID"}.
     */
    private static void showStartupError(final Activity unityActivity, final String errorCode) {
        try {
            Class<?> cls = Class.forName("com.privebex.sdk.ui.PriveBexSdkUi");
            java.lang.reflect.Method method = cls.getMethod("showStartupError", Activity.class, String.class);
            method.invoke(null, unityActivity, "{\"errorCode\":\"" + errorCode + "\"}");
        } catch (Throwable ignored) {
            // Best effort only; the original init failure must remain the fatal path.
        }
    }

    /**
     * Returns false when the UI class or its install method is missing, or when install throws,
     * since invoke wraps that in an Exception. On success the stored activity is attached again,
     * so the newly installed UI gets it even if initialize ran first.
     */
    public boolean installBuiltinUi() {
        try {
            Class<?> cls = Class.forName("com.privebex.sdk.ui.PriveBexSdkUi");
            java.lang.reflect.Method install = cls.getMethod("install");
            install.invoke(null);
            if (activity != null) {
                PriveBexSdk.attachActivity(activity);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void bootstrap() {
        PriveBexSdk.bootstrap();
    }

    public void loginInteractive() {
        PriveBexSdk.loginInteractive();
    }

    public void acceptLegalDocuments() {
        PriveBexSdk.acceptLegalDocuments();
    }

    public boolean isSignedIn() {
        return PriveBexSdk.isSignedIn();
    }

    public String getUserId() {
        return PriveBexSdk.getUserId();
    }

    public String getDisplayName() {
        return PriveBexSdk.getDisplayName();
    }

    public void startPurchase(final String productId) {
        PriveBexSdk.startPurchase(productId);
    }

    /**
     * The bridge takes clientPurchaseId first but the SDK takes productId first; the swap here
     * must be kept if either signature changes.
     */
    public boolean startConsumablePurchase(final String clientPurchaseId, final String productId) {
        return PriveBexSdk.startConsumablePurchase(productId, clientPurchaseId);
    }

    public void registerConsumableProducts(final String productsJson) {
        PriveBexSdk.registerConsumableProducts(productsJson);
    }

    public boolean canUsePayments() {
        return PriveBexSdk.canUsePayments();
    }

    public String getLocalizedProductPrice(final String productId) {
        return PriveBexSdk.getLocalizedProductPrice(productId);
    }

    public void finishPurchase(final String transactionKey, final boolean localHandled) {
        PriveBexSdk.finishPurchase(transactionKey, localHandled);
    }

    /**
     * Wraps the host provider in an SDK SnapshotProvider whose five methods forward unchanged. The
     * provider is captured at this call, so calling again installs a new adapter for the new
     * provider.
     */
    public void setSnapshotProvider(final UnitySnapshotProvider provider) {
        this.snapshotProvider = provider;
        PriveBexSdk.setSnapshotProvider(new SnapshotProvider() {
            @Override
            public String buildSnapshot() {
                return provider.buildSnapshot();
            }

            @Override
            public boolean tryApplySnapshot(String currentSnapshotJson, String snapshotJson) {
                return provider.tryApplySnapshot(currentSnapshotJson, snapshotJson);
            }

            @Override
            public void applySnapshot(String snapshotJson) {
                provider.applySnapshot(snapshotJson);
            }

            @Override
            public String migrateSnapshot(String snapshotJson) {
                return provider.migrateSnapshot(snapshotJson);
            }

            @Override
            public boolean hasPersistableData(String snapshotJson) {
                return provider.hasPersistableData(snapshotJson);
            }
        });
    }

    /**
     * A null callback returns before anything is requested, so no catalog call and no timeout
     * happen.
     */
    public void requestStoreCatalog(final String requestId, final UnityStoreCatalogCallback callback) {
        if (callback == null) {
            return;
        }
        final AtomicBoolean completed = new AtomicBoolean(false);
        // The timeout runs on the main thread, while the result runs on whatever thread the SDK
        // uses for SdkResultCallback.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                deliverStoreCatalog(callback, requestId, completed, timeoutJson());
            }
        };
        handler.postDelayed(timeout, STORE_CATALOG_BRIDGE_TIMEOUT_MS);
        PriveBexSdk.requestStoreCatalog(new SdkResultCallback() {
            @Override
            public void onResult(String json) {
                // Cancelling the timeout stops a needless timeout delivery. If the timeout already
                // fired, completed is already true and this result is discarded.
                handler.removeCallbacks(timeout);
                deliverStoreCatalog(callback, requestId, completed, json);
            }
        });
    }

    /**
     * compareAndSet makes delivery happen at most once per request, whichever of timeout and
     * result arrives first. A null json is sent as "{}".
     */
    private static void deliverStoreCatalog(final UnityStoreCatalogCallback callback, final String requestId,
                                            final AtomicBoolean completed, final String json) {
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        try {
            // A RuntimeException thrown by the host callback is caught here, so it cannot escape
            // into the main-thread handler or the SDK's result thread.
            callback.onStoreCatalogResult(requestId, json != null ? json : "{}");
        } catch (RuntimeException ignored) {
            // Callback failures are ignored.
        }
    }

    /**
     * A failed-response payload with httpStatus 0, code -1 and error_code NETWORK_ERROR, which the
     * host can handle like other request failures.
     */
    private static String timeoutJson() {
        return "{\"httpStatus\":0,\"code\":-1,\"message\":\"store catalog request timed out\",\"data\":{},\"error_code\":\"NETWORK_ERROR\"}";
    }

    public void markCloudDirty(final String reason) {
        PriveBexSdk.markCloudDirty(reason);
    }

    public void saveCloudNow(final String reason) {
        PriveBexSdk.saveCloudNow(reason);
    }

    public boolean checkpointCloudLocal() {
        return PriveBexSdk.checkpointCloudLocal();
    }

    public String getCachedRemoteSnapshot() {
        return PriveBexSdk.getCachedRemoteSnapshot();
    }

    public void redeemCode(final String code) {
        PriveBexSdk.redeemCode(code);
    }

    public void trackEvent(final String name, final String dataJson) {
        PriveBexSdk.trackEvent(name, dataJson);
    }

    public void flushTelemetry() {
        PriveBexSdk.flushTelemetry();
    }

    public boolean signOut() {
        return PriveBexSdk.signOut();
    }

    public boolean signOutAndRestart() {
        return PriveBexSdk.signOutAndRestart();
    }

    public boolean restartApplication() {
        return PriveBexSdk.restartApplication();
    }

    public void requestBootstrapExit(final String reason) {
        PriveBexSdk.requestBootstrapExit(reason);
    }

    /**
     * Attaches the activity again after resume, so the SDK holds the resumed activity. Before
     * initialize this does nothing.
     */
    public void onHostResume() {
        if (activity != null) {
            PriveBexSdk.onHostResume(activity);
            PriveBexSdk.attachActivity(activity);
        }
    }

    /**
     * Like the other onHost* methods, this is a no-op until initialize has stored an activity.
     */
    public void onHostPause() {
        if (activity != null) {
            PriveBexSdk.onHostPause(activity);
        }
    }

    public void onHostStop() {
        if (activity != null) {
            PriveBexSdk.onHostStop(activity);
        }
    }

    public void onHostDestroy() {
        if (activity != null) {
            PriveBexSdk.onHostDestroy(activity);
        }
    }

    /**
     * Receives every SDK event forwarded by sdkListener, with the SDK's name and JSON data
     * unchanged.
     */
    public interface UnityEventListener {
        void onUnityEvent(String name, String dataJson);
    }

    /**
     * Receives the requestId given to requestStoreCatalog together with the SDK result, "{}", or
     * the timeout payload.
     */
    public interface UnityStoreCatalogCallback {
        void onStoreCatalogResult(String requestId, String responseJson);
    }

    /**
     * Matches the SDK SnapshotProvider method for method, so setSnapshotProvider can forward each
     * call unchanged.
     */
    public interface UnitySnapshotProvider {
        String buildSnapshot();

        boolean tryApplySnapshot(String currentSnapshotJson, String snapshotJson);

        void applySnapshot(String snapshotJson);

        String migrateSnapshot(String snapshotJson);

        boolean hasPersistableData(String snapshotJson);
    }
}
