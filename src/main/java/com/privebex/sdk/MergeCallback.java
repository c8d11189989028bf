package com.privebex.sdk;

/** Host callback for cloud merges; the SDK keeps it but calls nothing on it yet. */
public interface MergeCallback {
}
