package com.privebex.sdk.cloud;

/** Where cloud snapshots are loaded from and saved to. */
public interface CloudSaveRoute {
    /** status: SUCCESS, NOT_FOUND, QUERY_ERROR, AUTH_ERROR or TRANSPORT_ERROR. */
    interface LoadCallback {
        void onResult(String status, String payload, String revision, String errorCode, boolean retryable);
    }

    interface SaveCallback {
        void onResult(boolean ok, String errorCode, boolean retryable);
    }

    void load(String key, LoadCallback callback);

    void save(String key, String value, SaveCallback callback);
}
