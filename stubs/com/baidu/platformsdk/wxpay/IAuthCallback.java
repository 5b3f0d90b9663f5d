/*
 * Stand-in for the WeChat/QQ pay plugin's auth callback (com.baidu.platformsdk.wxpay), which
 * cannot be had. resultCode 0: authCode (and for QQ the openid in authCode, a token in token);
 * 1: the plugin is not installed; 2: the plugin is too old; 3: the sign-in app is missing or the
 * user cancelled.
 */
package com.baidu.platformsdk.wxpay;

public interface IAuthCallback
{
    void onCallback(int resultCode, String resultDes, String authCode, String token);
}
