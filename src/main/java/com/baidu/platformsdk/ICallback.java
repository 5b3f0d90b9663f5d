package com.baidu.platformsdk;

/**
 * Result of an SDK call: resultCode 0 is success.
 */
public interface ICallback<T>
{
    /**
     * data may be null; a login handshake failure passes null.
     */
    void onCallback(int resultCode, String resultDesc, T data);
}
