package com.privebex.sdk.auth;

/** Refreshes the server session before it expires; called on the main thread, must not block. */
public interface SessionRefresher {
    void refreshIfNeeded();
}
