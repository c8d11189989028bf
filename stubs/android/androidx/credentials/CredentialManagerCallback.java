// Stand-in for androidx.credentials (see CredentialManager): the result callback.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
