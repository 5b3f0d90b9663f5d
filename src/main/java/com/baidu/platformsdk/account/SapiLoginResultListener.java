package com.baidu.platformsdk.account;

/**
 * Result of the passport web page (login or register): 0 means the passport session is set.
 */
public interface SapiLoginResultListener
{
    /**
     * Any other code is a failure; UserUpgradeViewController then shows msg when it is not null.
     */
    void onCallback(int resultCode, String msg, Object data);
}
