package com.privebex.sdk.bootstrap;

import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.ui.UiCoordinator;

/** Runs legal, sign-in, billing init, cloud initial sync and startup recovery, then READY. */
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

    public BootstrapStateMachine(CommonSdkConfig config, EventDispatcher dispatcher, SdkPreferences prefs,
                                 SessionStore sessionStore, LegalRepository legal, GoogleIdClient google,
                                 UiCoordinator.DelegateProvider uiDelegate, PriveBexSdkCore.LocaleProvider locale,
                                 BusinessGateway gateway, Host host) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void bootstrap() { }
    public void loginInteractive() { }
    public void acceptLegalDocuments() { }
    public void requestExit(String reason) { }
    public boolean hasAcceptedCurrentTerms() { return false; }
    public boolean isReady() { return false; }
    public void shutdown() { }
}
