package com.privebex.sdk.telemetry;

import android.content.Context;

/** SQLite queue of telemetry events waiting for upload. */
public final class TelemetryQueueStore {
    public TelemetryQueueStore(Context context) {
        // TODO(skeleton): replaced by the owner of this type
    }
}
