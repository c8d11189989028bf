package com.privebex.sdk.restart;

import android.app.Activity;

/** Relaunches the host app's launch activity. */
public final class AppRestartBridge {
    private AppRestartBridge() {
    }

    public static boolean restartApp(Activity hostActivity) {
        // TODO(skeleton): replaced by the owner of this type
        return false;
    }
}
