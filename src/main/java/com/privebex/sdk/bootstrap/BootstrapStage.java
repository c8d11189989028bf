package com.privebex.sdk.bootstrap;

/** Stages of one bootstrap run, in order; ERROR and EXITED end a run early. */
public enum BootstrapStage {
    IDLE,
    LEGAL_CHECK,
    AWAITING_LEGAL_ACCEPTANCE,
    SIGNING_IN,
    AWAITING_INTERACTIVE_LOGIN,
    BILLING_INIT,
    CLOUD_SYNC,
    STARTUP_RECOVERY,
    READY,
    ERROR,
    EXITED
}
