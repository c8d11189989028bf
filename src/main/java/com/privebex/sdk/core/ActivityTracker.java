package com.privebex.sdk.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the current activity weakly. attach and resume make an activity current; only detaching
 * that same instance clears it.
 */
public class ActivityTracker implements ActivityReferenceProvider {
    private volatile WeakReference<Activity> current;

    public synchronized void attach(Activity activity) {
        current = activity == null ? null : new WeakReference<>(activity);
    }

    public synchronized void detach(Activity activity) {
        if (activity() == activity) {
            current = null;
        }
    }

    public void onResume(Activity activity) {
        attach(activity);
    }

    public void onPause(Activity activity) {
    }

    @Override
    public Activity activity() {
        WeakReference<Activity> ref = current;
        return ref == null ? null : ref.get();
    }
}
