package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each event to every listener on the emitting thread. Listeners may be added and removed
 * from any thread, also during an emit; a listener is held once.
 */
public class EventDispatcher {
    private final CopyOnWriteArrayList<PriveBexSdkListener> listeners = new CopyOnWriteArrayList<>();
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public void addListener(PriveBexSdkListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(PriveBexSdkListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** True on this thread while an emit is delivering, including nested emits. */
    public boolean isDispatching() {
        return depth.get()[0] > 0;
    }

    /** The payload's toString() is sent as JSON text; a null payload as "{}". */
    public void emit(String eventName, Object payload) {
        String json = payload == null ? "{}" : payload.toString();
        int[] counter = depth.get();
        counter[0]++;
        try {
            for (PriveBexSdkListener listener : listeners) {
                try {
                    listener.onEvent(eventName, json);
                } catch (RuntimeException error) {
                    // One failing listener must not keep the others from the event.
                    SdkLogger.e("listener failed on " + eventName, error);
                }
            }
        } finally {
            counter[0]--;
        }
    }
}
