package com.privebex.sdk.auth;

import android.content.Context;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.ActivityReferenceProvider;

import java.util.concurrent.Executor;

/** Gets a Google ID token through androidx.credentials, silently or interactively. */
public final class GoogleIdClient {
    public GoogleIdClient(Context appContext, CommonSdkConfig config, Executor mainExecutor,
                          ActivityReferenceProvider activities) {
        // TODO(skeleton): replaced by the owner of this type
    }

    public void cancelPending() { }

    public void clearCredentialState() { }
}
