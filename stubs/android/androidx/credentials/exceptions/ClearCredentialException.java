// Stand-in for androidx.credentials.exceptions (see androidx.credentials.CredentialManager): clearing failed.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
    public ClearCredentialException(String errorMessage) {
        super(errorMessage);
    }
}
