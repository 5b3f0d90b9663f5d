/*
 * Keeps a callback list for each event type; register and unregister change it under the pump's
 * lock, and post copies the current list and runs the callbacks later on the main thread, so any
 * thread may post.
 */
package com.bridetra.platform.kwdownload.message;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each posted event to the callbacks registered for its type, on the main thread.
 */
public class MessagePump {
    private final Map<MessageType, List<MessageCallback>> mCallbacks = new EnumMap<MessageType, List<MessageCallback>>(
            MessageType.class);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public synchronized void register(MessageType type, MessageCallback callback) {
        List<MessageCallback> callbacks = mCallbacks.get(type);
        if (callbacks == null) {
            callbacks = new ArrayList<MessageCallback>();
            mCallbacks.put(type, callbacks);
        }
        // A callback registered twice for one type still gets each event once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregister(MessageType type, MessageCallback callback) {
        List<MessageCallback> callbacks = mCallbacks.get(type);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public void post(final Message msg) {
        final List<MessageCallback> callbacks;
        synchronized (this) {
            List<MessageCallback> registered = mCallbacks.get(msg.mType);
            // The copy fixes who receives this event when post is called: a callback unregistered
            // after that still receives it, and callbacks may unregister during delivery without
            // disturbing the loop.
            callbacks = registered == null ? new ArrayList<MessageCallback>()
                    : new ArrayList<MessageCallback>(registered);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onReceiveMessage(msg);
                }
            }
        });
    }
}
