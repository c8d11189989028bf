package com.privebex.sdk.core;

import android.util.Log;

/** Writes SDK log lines to android.util.Log under the tag PriveBexSdk. */
public final class AndroidLogSink implements SdkLogger.Sink {
    private static final String TAG = "PriveBexSdk";
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR};

    @Override
    public void write(int level, String message, Throwable error) {
        String text = error == null ? message : message + "\n" + Log.getStackTraceString(error);
        Log.println(PRIORITIES[Math.max(0, Math.min(level, PRIORITIES.length - 1))], TAG, text == null ? "" : text);
    }
}
