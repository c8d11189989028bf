package com.privebex.sdk.core;

import android.app.Activity;

/** The currently attached activity, or null. */
public interface ActivityReferenceProvider {
    Activity activity();
}
