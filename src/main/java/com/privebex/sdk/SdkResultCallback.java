package com.privebex.sdk;

/** Receives the JSON text of one asynchronous SDK result. */
public interface SdkResultCallback {
    void onResult(String json);
}
