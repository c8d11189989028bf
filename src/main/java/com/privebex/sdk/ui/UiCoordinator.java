package com.privebex.sdk.ui;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;

/** Turns dispatcher events into calls on the UI delegate, read at event time. */
public class UiCoordinator implements PriveBexSdkListener {
    public interface DelegateProvider { PriveBexSdkUiDelegate get(); }

    private final DelegateProvider provider;

    public UiCoordinator(DelegateProvider provider) {
        this.provider = provider;
    }

    @Override public void onEvent(String eventName, String payloadJson) {
        // TODO(skeleton): replaced by the owner of this type
    }
}
