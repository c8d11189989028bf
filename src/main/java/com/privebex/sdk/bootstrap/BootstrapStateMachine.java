package com.privebex.sdk.bootstrap;

import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.ui.UiCoordinator;

import org.json.JSONObject;

/**
 * Runs legal, sign-in, billing init, cloud initial sync and startup recovery, then READY. Every
 * stage change goes to the host and is emitted as BootstrapStageChanged {stage, errorCode, message}.
 * All work happens on the main thread: the public calls and every callback are posted there, and a
 * callback counts only while its run is current and the machine still waits in its stage.
 */
public final class BootstrapStateMachine {
    public interface Host {
        void onStageChanged(BootstrapStage stage);
        void onBillingInitialize(BillingInitCallback callback);
        void onCloudInitialSync(CloudSyncCallback callback);
        void onStartupRecovery(RecoveryCallback callback);
        void onReady();
    }

    public interface BillingInitCallback { void onResult(boolean ready, String message); }
    public interface CloudSyncCallback { void onResult(boolean ok, String errorCode); }
    public interface RecoveryCallback { void onResult(boolean ok, String errorCode); }

    private final EventDispatcher dispatcher;
    private final SdkPreferences prefs;
    private final SessionStore sessionStore;
    private final LegalRepository legal;
    private final GoogleIdClient google;
    private final UiCoordinator.DelegateProvider uiDelegate;
    private final PriveBexSdkCore.LocaleProvider locale;
    private final BusinessGateway gateway;
    private final Host host;
    // stage and run are read and written on the main thread only.
    private BootstrapStage stage = BootstrapStage.IDLE;
    private int run;
    private volatile boolean ready;
    private volatile boolean stopped;

    public BootstrapStateMachine(CommonSdkConfig config, EventDispatcher dispatcher, SdkPreferences prefs,
                                 SessionStore sessionStore, LegalRepository legal, GoogleIdClient google,
                                 UiCoordinator.DelegateProvider uiDelegate, PriveBexSdkCore.LocaleProvider locale,
                                 BusinessGateway gateway, Host host) {
        this.dispatcher = dispatcher;
        this.prefs = prefs;
        this.sessionStore = sessionStore;
        this.legal = legal;
        this.google = google;
        this.uiDelegate = uiDelegate;
        this.locale = locale;
        this.gateway = gateway;
        this.host = host;
    }

    /**
     * Starts a run when none has started or the last one ended in ERROR or EXITED. A call while a
     * run is under way, or after READY, changes nothing.
     */
    public void bootstrap() { MainThreadExecutor.post(this::start); }

    /** Only acts while the run waits for an interactive login. */
    public void loginInteractive() {
        MainThreadExecutor.post(() -> {
            if (stopped || stage != BootstrapStage.AWAITING_INTERACTIVE_LOGIN) return;
            moveTo(BootstrapStage.SIGNING_IN, "", "");
            requestIdToken(true);
        });
    }

    /** Only acts while the run waits for legal acceptance: the current version becomes the accepted one. */
    public void acceptLegalDocuments() {
        MainThreadExecutor.post(() -> {
            if (stopped || stage != BootstrapStage.AWAITING_LEGAL_ACCEPTANCE) return;
            legal.acceptCurrent(prefs);
            signIn();
        });
    }

    /** Ends the run at any stage: late callbacks of it are dropped, and the reason is reported. */
    public void requestExit(String reason) {
        MainThreadExecutor.post(() -> {
            if (stopped) return;
            run++;
            moveTo(BootstrapStage.EXITED, "", "");
            dispatcher.emit("BootstrapExitRequested", Json.object().put("reason", reason == null ? "" : reason));
        });
    }

    public boolean hasAcceptedCurrentTerms() { return legal.hasAcceptedCurrentTerms(prefs); }

    public boolean isReady() { return ready; }

    /** Stops for good: nothing posted or called back later has any effect. */
    public void shutdown() { stopped = true; }

    private void start() {
        if (stopped) return;
        if (stage != BootstrapStage.IDLE && stage != BootstrapStage.ERROR && stage != BootstrapStage.EXITED) return;
        run++;
        moveTo(BootstrapStage.LEGAL_CHECK, "", "");
        int id = run;
        try {
            legal.fetchCurrent(result -> onMain(id, BootstrapStage.LEGAL_CHECK, () -> onLegalFetched(result)));
        } catch (RuntimeException e) {
            fail("", "LEGAL_FETCH_FAILED", e.getMessage());
        }
    }

    private void onLegalFetched(BusinessResult result) {
        if (!result.ok) {
            fail(result.errorCode, "LEGAL_FETCH_FAILED", result.message);
        } else if (legal.hasAcceptedCurrentTerms(prefs)) {
            signIn();
        } else {
            moveTo(BootstrapStage.AWAITING_LEGAL_ACCEPTANCE, stagePayload(BootstrapStage.AWAITING_LEGAL_ACCEPTANCE, "", "")
                    .put("locale", locale.currentLocale())
                    .put("version", legal.currentVersion())
                    .put("documents", legal.documents()));
        }
    }

    /** A session that is still valid skips the Google sign-in. */
    private void signIn() {
        moveTo(BootstrapStage.SIGNING_IN, "", "");
        if (sessionStore.isSignedIn(System.currentTimeMillis() / 1000L)) {
            initBilling();
            return;
        }
        requestIdToken(false);
    }

    /** When silent sign-in finds no account, the run waits for loginInteractive(). */
    private void requestIdToken(boolean interactive) {
        int id = run;
        google.signIn(interactive, (idToken, errorCode, message) -> onMain(id, BootstrapStage.SIGNING_IN, () -> {
            if (idToken != null) {
                exchangeIdToken(idToken);
            } else if (!interactive && "NO_CREDENTIAL".equals(errorCode)) {
                moveTo(BootstrapStage.AWAITING_INTERACTIVE_LOGIN, stagePayload(BootstrapStage.AWAITING_INTERACTIVE_LOGIN, "", "")
                        .put("locale", locale.currentLocale()));
            } else {
                fail(errorCode, "LOGIN_FAILED", message);
            }
        }));
    }

    private void exchangeIdToken(String idToken) {
        int id = run;
        try {
            gateway.signInWithGoogle(idToken, result -> onMain(id, BootstrapStage.SIGNING_IN, () -> {
                if (!result.ok) {
                    fail(result.errorCode, "LOGIN_FAILED", result.message);
                    return;
                }
                JSONObject data = result.data;
                sessionStore.saveSession(data.optString("token", ""), data.optString("user_id", ""),
                        data.optString("display_name", ""), data.optLong("expires_at", 0L));
                initBilling();
            }));
        } catch (RuntimeException e) {
            fail("", "LOGIN_FAILED", e.getMessage());
        }
    }

    /**
     * Only the first billing answer of the run moves on; later ones (reconnects) are dropped.
     * Unavailable billing does not stop the run: READY records whether payments can be used.
     */
    private void initBilling() {
        moveTo(BootstrapStage.BILLING_INIT, "", "");
        int id = run;
        host.onBillingInitialize((billingReady, message) -> onMain(id, BootstrapStage.BILLING_INIT, () -> {
            if (!billingReady) SdkLogger.w("billing unavailable at bootstrap: " + message);
            cloudSync();
        }));
    }

    /**
     * A failed initial sync does not stop the run either: the cloud retries on its own and READY
     * records its state.
     */
    private void cloudSync() {
        moveTo(BootstrapStage.CLOUD_SYNC, "", "");
        int id = run;
        host.onCloudInitialSync((ok, errorCode) -> onMain(id, BootstrapStage.CLOUD_SYNC, () -> {
            if (!ok) SdkLogger.w("cloud initial sync failed at bootstrap: " + errorCode);
            startupRecovery();
        }));
    }

    /** Unfinished orders left by a failed startup recovery are retried by the background recovery. */
    private void startupRecovery() {
        moveTo(BootstrapStage.STARTUP_RECOVERY, "", "");
        int id = run;
        host.onStartupRecovery((ok, errorCode) -> onMain(id, BootstrapStage.STARTUP_RECOVERY, () -> {
            if (!ok) SdkLogger.w("startup recovery failed at bootstrap: " + errorCode);
            moveTo(BootstrapStage.READY, "", "");
            host.onReady();
        }));
    }

    private void fail(String errorCode, String fallbackCode, String message) {
        String code = errorCode == null || errorCode.isEmpty() ? fallbackCode : errorCode;
        moveTo(BootstrapStage.ERROR, code, message);
        PriveBexSdkUiDelegate delegate = uiDelegate.get();
        if (delegate == null) return;
        try {
            delegate.showBootstrapError(Json.object().put("errorCode", code).toString());
        } catch (RuntimeException e) {
            SdkLogger.w("ui bootstrap error dispatch failed: " + e.getClass().getSimpleName());
        }
    }

    private void onMain(int id, BootstrapStage expected, Runnable step) {
        MainThreadExecutor.post(() -> {
            if (!stopped && id == run && stage == expected) step.run();
        });
    }

    private void moveTo(BootstrapStage next, String errorCode, String message) {
        moveTo(next, stagePayload(next, errorCode, message));
    }

    private void moveTo(BootstrapStage next, Json.Obj payload) {
        stage = next;
        ready = next == BootstrapStage.READY;
        host.onStageChanged(next);
        dispatcher.emit("BootstrapStageChanged", payload);
    }

    private static Json.Obj stagePayload(BootstrapStage stage, String errorCode, String message) {
        return Json.object()
                .put("stage", stage.name())
                .put("errorCode", errorCode)
                .put("message", message == null ? "" : message);
    }
}
