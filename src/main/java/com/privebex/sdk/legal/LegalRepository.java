package com.privebex.sdk.legal;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.core.SdkPreferences;

/**
 * The current legal documents and their version, from the server through the gateway. The version
 * the player accepted is kept in SdkPreferences; it counts only while it equals the version of the
 * last fetch.
 */
public final class LegalRepository {
    private static final String ACCEPTED_VERSION = "legal_accepted_version";

    private final BusinessGateway gateway;
    private volatile String currentVersion;
    private volatile Object documents;

    public LegalRepository(BusinessGateway gateway) {
        this.gateway = gateway;
    }

    /** Fetches the current documents; a successful result makes its version the current one. */
    public void fetchCurrent(BusinessGateway.Callback callback) {
        gateway.fetchLegalDocuments(result -> {
            if (result.ok) {
                documents = result.data.opt("documents");
                currentVersion = result.data.optString("version", "");
            }
            callback.onResult(result);
        });
    }

    /** Null before the first successful fetch. */
    public String currentVersion() { return currentVersion; }

    /** The documents of the last successful fetch, as the server sent them, or null. */
    public Object documents() { return documents; }

    public boolean hasAcceptedCurrentTerms(SdkPreferences prefs) {
        String version = currentVersion;
        return version != null && version.equals(prefs.getString(ACCEPTED_VERSION, null));
    }

    /** Records the current version as accepted; does nothing before a successful fetch. */
    public void acceptCurrent(SdkPreferences prefs) {
        String version = currentVersion;
        if (version != null) prefs.putString(ACCEPTED_VERSION, version);
    }
}
