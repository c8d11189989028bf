// Stand-in for androidx.credentials (see CredentialManager): the base of a request's options.
package androidx.credentials;

public abstract class CredentialOption {
}
