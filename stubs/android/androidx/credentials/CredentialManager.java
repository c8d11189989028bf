// Stand-in for androidx.credentials (androidx.credentials:credentials), which no registry here serves.
// TODO(skeleton): completed by the owner of issue 4.
package androidx.credentials;

public abstract class CredentialManager {
}
