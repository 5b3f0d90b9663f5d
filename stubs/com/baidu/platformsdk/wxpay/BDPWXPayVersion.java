/*
 * Stand-in for the WeChat pay plugin's SDK (see BDPWXPaySDK): the installed versions it reports.
 */
package com.baidu.platformsdk.wxpay;

public class BDPWXPayVersion
{
    private final int weiXinVersion;

    BDPWXPayVersion(int weiXinVersion)
    {
        this.weiXinVersion = weiXinVersion;
    }

    /**
     * WeChat's version code, 0 when WeChat is not installed.
     */
    public int getWeiXinVersion()
    {
        return weiXinVersion;
    }
}
