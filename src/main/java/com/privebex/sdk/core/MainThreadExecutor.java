package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * post always queues on the main looper, even from the main thread. io runs work on a background
 * pool. Both keep working after shutdown, since init may run again: the pool is made anew.
 */
public final class MainThreadExecutor {
    private static ExecutorService io;

    private MainThreadExecutor() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void io(Runnable r) {
        if (io == null) {
            io = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "privebex-io");
                thread.setDaemon(true);
                return thread;
            });
        }
        io.execute(r);
    }

    /** Lets running io work finish and accepts no more on the old pool. */
    public static synchronized void shutdown() {
        if (io != null) {
            io.shutdown();
            io = null;
        }
    }
}
