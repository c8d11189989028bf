package com.privebex.sdk;

/** Receives SDK events as an event name and a JSON object payload. */
public interface PriveBexSdkListener {
    void onEvent(String eventName, String payloadJson);
}
