// Stand-in for the Google ID helper library (see GetGoogleIdOption): reads the ID token out of the
// credential data that androidx.credentials.CredentialManager hands back.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    /** The data key of the ID token; the credential manager stand-in writes it. */
    public static final String BUNDLE_KEY_ID_TOKEN = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) throws GoogleIdTokenParsingException {
        String token = data == null ? null : data.getString(BUNDLE_KEY_ID_TOKEN);
        if (token == null || token.isEmpty()) throw new GoogleIdTokenParsingException("no ID token in credential data");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() {
        return idToken;
    }
}
