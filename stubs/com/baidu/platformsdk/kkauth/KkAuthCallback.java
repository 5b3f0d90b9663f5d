/*
 * Stand-in for the KK app's auth client callback (com.baidu.platformsdk.kkauth), which cannot be
 * had. errorCode 0: json holds the code ({"code": ...}); 1: the KK app is missing or too old, json
 * is the message.
 */
package com.baidu.platformsdk.kkauth;

public interface KkAuthCallback
{
    void onCallback(int errorCode, String json);
}
