package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK log: lines below the installed level are dropped, the rest go to the sink and, as SdkLog
 * events, to every mirror. Logging never throws, installed or not.
 */
public final class SdkLogger {
    /** Where log lines are written. Levels: 0 verbose, 1 info, 2 warn, 3 error. */
    public interface Sink {
        void write(int level, String message, Throwable error);
    }

    private static final String[] LEVEL_NAMES = {"verbose", "info", "warn", "error"};
    private static final CopyOnWriteArrayList<PriveBexSdkListener> mirrors = new CopyOnWriteArrayList<>();
    private static volatile Sink sink;
    private static volatile int minLevel = 1;

    private SdkLogger() {
    }

    /** Replaces the sink and level of an earlier install. */
    public static void install(Sink newSink, int level) {
        sink = newSink;
        minLevel = level;
    }

    public static void addMirror(PriveBexSdkListener mirror) {
        if (mirror != null) {
            mirrors.add(mirror);
        }
    }

    public static void removeMirror(PriveBexSdkListener mirror) {
        mirrors.remove(mirror);
    }

    public static void i(String message) {
        log(1, message, null);
    }

    public static void w(String message) {
        log(2, message, null);
    }

    public static void e(String message, Throwable error) {
        log(3, message, error);
    }

    private static void log(int level, String message, Throwable error) {
        if (level < minLevel) {
            return;
        }
        Sink current = sink;
        try {
            if (current != null) {
                current.write(level, message, error);
            }
        } catch (RuntimeException ignored) {
        }
        if (mirrors.isEmpty()) {
            return;
        }
        String payload = Json.object()
                .put("level", LEVEL_NAMES[level])
                .put("message", message == null ? "" : message)
                .putOpt("error", error == null ? null : error.getClass().getSimpleName())
                .toString();
        for (PriveBexSdkListener mirror : mirrors) {
            try {
                mirror.onEvent("SdkLog", payload);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
