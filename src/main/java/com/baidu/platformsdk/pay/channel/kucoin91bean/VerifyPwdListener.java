package com.baidu.platformsdk.pay.channel.kucoin91bean;

/**
 * What the user did in the pay password dialog.
 */
public interface VerifyPwdListener
{
    /**
     * pwd arrives as typed; nothing here checks for an empty password.
     */
    void onPay(String pwd);

    void onFindPwdClick();
}
