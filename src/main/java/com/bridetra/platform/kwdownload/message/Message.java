package com.bridetra.platform.kwdownload.message;

/**
 * One event and its payload.
 */
public class Message {
    public MessageType mType;
    /**
     * Its type depends on mType, as listed in MessageType; null for types without payload.
     */
    public Object mData;
}
