/*
 * Obtains a Google ID token for the configured server client id through Credential Manager and
 * reports either the token or an error code through one Callback. signIn records its request's
 * CancellationSignal in the shared pending field, and the request's own success or error handler
 * clears that field again. Both handlers run on the main executor. cancelPending cancels whatever
 * request is recorded there. A successful response must carry the Google ID token credential type
 * before the token is read out of it, and clearCredentialState separately asks Credential Manager
 * to drop its stored state.
 */
package com.privebex.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.SdkLogger;

import java.util.concurrent.Executor;

/** Gets a Google ID token through androidx.credentials, silently or interactively. */
public final class GoogleIdClient {
    /** idToken is null on failure; errorCode is then NO_ACTIVITY, NO_CREDENTIAL, LOGIN_CANCELED or LOGIN_FAILED. */
    public interface Callback { void onResult(String idToken, String errorCode, String message); }

    private final CommonSdkConfig config;
    private final CredentialManager credentials;
    private final Executor mainExecutor;
    private final ActivityReferenceProvider activities;
    /**
     * Signal of the most recent signIn request, or null. It is volatile so a read from any thread
     * sees the latest write, and it is cleared only by the request it belongs to or by
     * cancelPending.
     */
    private volatile CancellationSignal pending;

    public GoogleIdClient(Context appContext, CommonSdkConfig config, Executor mainExecutor,
                          ActivityReferenceProvider activities) {
        this.config = config;
        // One CredentialManager, built from the given context, serves every request of this
        // client.
        credentials = CredentialManager.create(appContext);
        this.mainExecutor = mainExecutor;
        this.activities = activities;
    }

    /**
     * Silent sign-in offers only accounts that already authorized the app and picks one by
     * itself; interactive sign-in lets the player choose any account. The callback runs on the
     * main executor.
     */
    public void signIn(boolean interactive, Callback callback) {
        // Credential Manager needs an Activity to show its UI. Without one, the failure is still
        // posted to the main executor, so the callback never runs inside signIn itself, just as on
        // the asynchronous path.
        Activity activity = activities.activity();
        if (activity == null) {
            mainExecutor.execute(() -> callback.onResult(null, "NO_ACTIVITY", "no current activity for sign-in"));
            return;
        }
        // The flags are the inverse of interactive. Silent sign-in sets filter=true and
        // autoSelect=true; interactive sign-in sets filter=false and autoSelect=false.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(config.googleServerClientId)
                .setFilterByAuthorizedAccounts(!interactive)
                .setAutoSelectEnabled(!interactive)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CancellationSignal signal = new CancellationSignal();
        // This replaces any earlier recorded signal without cancelling it, so an earlier request
        // still completes and still calls its own callback.
        pending = signal;
        credentials.getCredentialAsync(activity, request, signal, mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        // The identity check keeps a newer request's signal in place. For example,
                        // if request A starts and then request B starts, A finishing leaves B's
                        // signal recorded so cancelPending can still reach B.
                        if (pending == signal) pending = null;
                        deliverCredential(response.getCredential(), callback);
                    }

                    @Override public void onError(GetCredentialException e) {
                        if (pending == signal) pending = null;
                        // BootstrapStateMachine treats NO_CREDENTIAL from a silent attempt as the
                        // cue to wait for interactive login, so this mapping decides between
                        // waiting and failing. String.valueOf turns a null error message into the
                        // text "null".
                        String code = e instanceof NoCredentialException ? "NO_CREDENTIAL"
                                : e instanceof GetCredentialCancellationException ? "LOGIN_CANCELED" : "LOGIN_FAILED";
                        callback.onResult(null, code, String.valueOf(e.getErrorMessage()));
                    }
                });
    }

    private static void deliverCredential(Credential credential, Callback callback) {
        // Only the Google ID token credential type is accepted; a null credential or any other
        // type fails with LOGIN_FAILED.
        if (credential == null || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            callback.onResult(null, "LOGIN_FAILED", "unexpected credential type");
            return;
        }
        try {
            // Success reports empty strings, not null, for errorCode and message.
            callback.onResult(GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken(), "", "");
        } catch (GoogleIdTokenParsingException e) {
            callback.onResult(null, "LOGIN_FAILED", "invalid Google ID token credential");
        }
    }

    /** Cancels the pending sign-in request, if any; never throws. */
    public void cancelPending() {
        // The field is read and then nulled, so a second call finds nothing to cancel.
        CancellationSignal signal = pending;
        pending = null;
        if (signal == null) return;
        // Only the exception's class name is logged.
        try { signal.cancel(); } catch (RuntimeException e) { SdkLogger.w("sign-in cancel failed: " + e.getClass().getSimpleName()); }
    }

    /** Clears the stored credential state, best effort; never throws. */
    public void clearCredentialState() {
        try {
            // The CancellationSignal here is never kept, so this clear cannot be cancelled.
            // Success is ignored and an asynchronous error is only logged.
            credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(),
                    new CancellationSignal(), mainExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) { }

                        @Override public void onError(ClearCredentialException e) {
                            SdkLogger.w("credential state clear failed");
                        }
                    });
        } catch (RuntimeException e) {
            // This catch covers exceptions thrown synchronously while starting the clear; the
            // onError path above covers failures reported later.
            SdkLogger.w("credential state clear failed: " + e.getClass().getSimpleName());
        }
    }
}
