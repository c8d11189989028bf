package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Rejects config values that still hold a template placeholder; a production build must never
 * ship them.
 *
 * Matching is deliberately conservative: only values that literally contain a placeholder substring
 * are rejected.
 */
final class TemplateValueGuard {
    /** Substrings that mark a template placeholder value. */
    private static final List<String> MARKERS = Arrays.asList(
            "your_",
            "your-",
            "replace-with-",
            "gamecenter.example.com",
            "com.example."
    );

    private TemplateValueGuard() {
    }

    /** Returns the first template marker found in the value, or null when it looks production-ready. */
    static String markerIn(String value) {
        // Null or empty values pass, so callers must reject missing values themselves.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Root-locale lowercasing makes the match case-insensitive and the same on every device
        // locale; the markers must stay lowercase.
        String lower = value.toLowerCase(Locale.ROOT);
        // List order decides which marker is reported when several match.
        for (String marker : MARKERS) {
            if (lower.contains(marker)) {
                return marker;
            }
        }
        return null;
    }

    /** Fails init (CATALOG_INVALID) when the value still holds a template placeholder. */
    static void requireProductionValue(String label, String value) {
        String marker = markerIn(value);
        if (marker != null) {
            throw new SdkInitException("CATALOG_INVALID",
                    label + " still holds the template value (matched \"" + marker
                            + "\"); fill in the production value before shipping");
        }
    }
}
