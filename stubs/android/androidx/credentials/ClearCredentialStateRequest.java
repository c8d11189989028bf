// Stand-in for androidx.credentials (see CredentialManager): a request to clear the credential state.
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
