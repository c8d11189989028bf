// Stand-in for androidx.credentials.exceptions (see androidx.credentials.CredentialManager): the user cancelled.
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String errorMessage) {
        super(errorMessage);
    }
}
