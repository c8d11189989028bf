// Stand-in for the Google ID helper library (see GetGoogleIdOption): credential data without an ID token.
package com.google.android.libraries.identity.googleid;

public final class GoogleIdTokenParsingException extends Exception {
    public GoogleIdTokenParsingException(String message) {
        super(message);
    }
}
