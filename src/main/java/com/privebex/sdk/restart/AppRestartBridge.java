package com.privebex.sdk.restart;

import android.app.Activity;
import android.content.Intent;

/**
 * Relaunches the host app's launch activity in a fresh task, from the given activity. The process
 * keeps running.
 */
public final class AppRestartBridge {
    private AppRestartBridge() {
    }

    /** False without an activity, without a launch activity, or when it cannot be started. */
    public static boolean restartApp(Activity hostActivity) {
        if (hostActivity == null) return false;
        try {
            Intent launch = hostActivity.getPackageManager().getLaunchIntentForPackage(hostActivity.getPackageName());
            if (launch == null) return false;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            hostActivity.startActivity(launch);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
