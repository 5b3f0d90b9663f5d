package com.bridetra.platform.kwdownload.message;

/**
 * Receives the events it registered for, on the main thread.
 */
public interface MessageCallback {
    /**
     * Runs on the main looper, so long work here stalls the UI.
     */
    void onReceiveMessage(Message msg);
}
