/*
 * Stand-in for the WeChat/QQ pay plugin's result callback (com.baidu.platformsdk.wxpay), which
 * cannot be had: status 0 = done (paid), 2 failed, 3 cancelled.
 */
package com.baidu.platformsdk.wxpay;

public interface IPayCallback
{
    void onCallback(int status, String desc);
}
