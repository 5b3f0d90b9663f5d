package com.baidu.platformsdk.action;

/**
 * Something running that can be stopped.
 */
public interface Cancelable
{
    /**
     * Stops the running work. BaseAction's default does nothing.
     */
    void cancel();
}
