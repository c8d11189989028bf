// Stand-in for androidx.credentials (androidx.credentials:credentials), which no registry here serves:
// only the members GoogleIdClient calls. It plays the device's Google account provider with one local
// test account (player@velveno.test, "Test Player"; setTestAccount may change it or remove it) and
// answers a Google ID option with a JWT-shaped ID token {sub, email, name, aud}. Silent requests
// (filterByAuthorizedAccounts) find no credential until the account has once been chosen interactively.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialManager {
    private static final String DEFAULT_EMAIL = "player@velveno.test";
    private static final String DEFAULT_NAME = "Test Player";
    private static String email = DEFAULT_EMAIL;
    private static String name = DEFAULT_NAME;
    private static final Set<String> authorized = new HashSet<>();

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Test hook: the account on the device; a null email means none. */
    public static synchronized void setTestAccount(String accountEmail, String displayName) {
        email = accountEmail;
        name = displayName;
    }

    /** Test hook: the default account, never chosen before. */
    public static synchronized void reset() {
        setTestAccount(DEFAULT_EMAIL, DEFAULT_NAME);
        authorized.clear();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Object outcome = answer(request);
        executor.execute(() -> {
            // A cancelled request delivers nothing.
            if (signal != null && signal.isCanceled()) return;
            if (outcome instanceof GetCredentialResponse) callback.onResult((GetCredentialResponse) outcome);
            else callback.onError((GetCredentialException) outcome);
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal,
                                          Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        synchronized (CredentialManager.class) {
            authorized.clear();
        }
        executor.execute(() -> callback.onResult(null));
    }

    private static synchronized Object answer(GetCredentialRequest request) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption)) continue;
            GetGoogleIdOption google = (GetGoogleIdOption) option;
            if (email == null || google.getFilterByAuthorizedAccounts() && !authorized.contains(email)) {
                return new NoCredentialException("no Google account available");
            }
            authorized.add(email);
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(google.getServerClientId()));
            return new GetCredentialResponse(
                    new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
        }
        return new NoCredentialException("no supported credential option");
    }

    private static String idToken(String audience) {
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject()
                    .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("email", email)
                    .put("name", name)
                    .put("aud", audience);
            return base64Url(header.toString()) + "." + base64Url(payload.toString()) + ".sig";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
