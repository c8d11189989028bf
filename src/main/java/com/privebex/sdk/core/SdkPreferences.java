/*
 * Wraps one SharedPreferences file for typed string, long and boolean reads and writes; a read
 * returns the caller's fallback when the key is absent.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's key/value store. Every instance reads and writes the same SharedPreferences file. */
public class SdkPreferences {
    private static final String FILE = "chsdk_prefs";

    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public String getString(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory copy at once, so a following get sees the value, then
        // writes to disk in the background without reporting failure.
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long fallback) {
        // A key stored under another type makes the getter throw ClassCastException instead of
        // returning the fallback.
        return prefs.getLong(key, fallback);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
