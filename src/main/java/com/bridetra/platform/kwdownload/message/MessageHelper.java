/*
 * Collects event types and a callback, then registers that callback for each type with the pump of
 * DownloadServiceManager's instance. Set the callback and attach the types before
 * registerMessages; unregisterMessages walks the same list with the current callback, so clearing
 * the list or changing the callback first leaves the old registrations in place.
 */
package com.bridetra.platform.kwdownload.message;

import com.bridetra.platform.kwdownload.DownloadServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers one callback for a set of event types with the download service's pump.
 */
public class MessageHelper {
    private final List<MessageType> mTypes = new ArrayList<MessageType>();
    private MessageCallback mCallback;

    public void setMessageCallback(MessageCallback callback) {
        mCallback = callback;
    }

    public void attachMessage(MessageType type) {
        mTypes.add(type);
    }

    public void registerMessages() {
        MessagePump pump = DownloadServiceManager.getInstance().getMessagePump();
        for (MessageType type : mTypes) {
            pump.register(type, mCallback);
        }
    }

    public void unregisterMessages() {
        MessagePump pump = DownloadServiceManager.getInstance().getMessagePump();
        for (MessageType type : mTypes) {
            pump.unregister(type, mCallback);
        }
    }

    public void clearMessages() {
        mTypes.clear();
    }
}
