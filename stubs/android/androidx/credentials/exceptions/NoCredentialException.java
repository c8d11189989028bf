// Stand-in for androidx.credentials.exceptions (see androidx.credentials.CredentialManager): no eligible account.
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String errorMessage) {
        super(errorMessage);
    }
}
