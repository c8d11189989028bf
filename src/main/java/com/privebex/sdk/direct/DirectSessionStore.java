package com.privebex.sdk.direct;

import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.core.SdkPreferences;

/** The game-center session (token, user id, display name, expiry) kept in SdkPreferences. */
public final class DirectSessionStore implements SessionStore {
    private final SdkPreferences prefs;

    public DirectSessionStore(SdkPreferences prefs) {
        this.prefs = prefs;
    }

    /** The session token, or null without a session. */
    public String getDirectJwt() {
        // TODO(skeleton): replaced by the owner of this type
        return null;
    }

    @Override public String getUserId() { return null; }
    @Override public boolean isSignedIn(long nowEpochSeconds) { return false; }
    @Override public String getDisplayName() { return null; }
    @Override public void saveSession(String token, String userId, String displayName, long expiresAtEpochSeconds) { }
    @Override public void clear() { }
}
