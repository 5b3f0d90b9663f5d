package com.bridetra.platform.controllermanager;

/**
 * What a view or the container is told to do.
 */
public enum EventType {
    /**
     * The only constant, so any EventType is this or null.
     */
    ET_BackToLastView
}
