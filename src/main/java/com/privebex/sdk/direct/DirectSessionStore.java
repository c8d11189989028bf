/*
 * Keeps the game-center session in four SdkPreferences entries. saveSession writes them and clear
 * removes them, one key at a time. GameCenterClient reads the token through getDirectJwt when it
 * builds request headers.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.core.SdkPreferences;

/** The game-center session (token, user id, display name, expiry) kept in SdkPreferences. */
public final class DirectSessionStore implements SessionStore {
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_USER_ID = "session_user_id";
    private static final String KEY_DISPLAY_NAME = "session_display_name";
    private static final String KEY_EXPIRES_AT = "session_expires_at";

    private final SdkPreferences prefs;

    public DirectSessionStore(SdkPreferences prefs) {
        this.prefs = prefs;
    }

    /** The session token, or null without a session. */
    public String getDirectJwt() {
        String token = prefs.getString(KEY_TOKEN, null);
        // An empty stored token counts as no session, so GameCenterClient sends no Authorization
        // header for it.
        return token == null || token.isEmpty() ? null : token;
    }

    @Override public String getUserId() { return prefs.getString(KEY_USER_ID, null); }

    @Override public boolean isSignedIn(long nowEpochSeconds) {
        // Signed in needs both a token and an expiry strictly after now. A missing expiry reads as
        // 0, so it never counts as signed in for any positive time.
        return getDirectJwt() != null && prefs.getLong(KEY_EXPIRES_AT, 0L) > nowEpochSeconds;
    }

    @Override public String getDisplayName() { return prefs.getString(KEY_DISPLAY_NAME, null); }

    @Override public void saveSession(String token, String userId, String displayName, long expiresAtEpochSeconds) {
        prefs.putString(KEY_TOKEN, token);
        prefs.putString(KEY_USER_ID, userId);
        prefs.putString(KEY_DISPLAY_NAME, displayName);
        // Expiry is in epoch seconds and is compared with the nowEpochSeconds passed to
        // isSignedIn.
        prefs.putLong(KEY_EXPIRES_AT, expiresAtEpochSeconds);
    }

    @Override public void clear() {
        prefs.remove(KEY_TOKEN);
        prefs.remove(KEY_USER_ID);
        prefs.remove(KEY_DISPLAY_NAME);
        prefs.remove(KEY_EXPIRES_AT);
    }
}
