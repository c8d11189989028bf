package com.privebex.sdk.auth;

/** The signed-in game-center session. */
public interface SessionStore {
    /** Null or "" when signed out. */
    String getUserId();

    /** True when a session exists whose expiry lies after nowEpochSeconds. */
    boolean isSignedIn(long nowEpochSeconds);

    String getDisplayName();

    void saveSession(String token, String userId, String displayName, long expiresAtEpochSeconds);

    void clear();
}
