package com.baidu.platformsdk;

/**
 * Implemented by the host to receive messages the SDK passes on.
 */
public interface MessageListener
{
    void onMessageCallback(int code, String msg);
}
