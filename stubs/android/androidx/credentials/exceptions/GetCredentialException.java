// Stand-in for androidx.credentials.exceptions (see androidx.credentials.CredentialManager): a failed request.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String errorMessage) {
        super(errorMessage);
    }

    public CharSequence getErrorMessage() {
        return getMessage();
    }
}
