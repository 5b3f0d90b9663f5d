/*
 * Stand-in for the WeChat pay plugin's SDK (see BDPWXPaySDK): the installed versions it reports.
 */
package com.baidu.platformsdk.wxpay;

public class BDPWXPayVersion
{
    private final int weiXinVersion;
    private final int plugInVersion;
    private final int plugInSdkVersion;

    BDPWXPayVersion(int weiXinVersion, int plugInVersion, int plugInSdkVersion)
    {
        this.weiXinVersion = weiXinVersion;
        this.plugInVersion = plugInVersion;
        this.plugInSdkVersion = plugInSdkVersion;
    }

    /**
     * WeChat's version code, 0 when WeChat is not installed.
     */
    public int getWeiXinVersion()
    {
        return weiXinVersion;
    }

    /**
     * The plugin app's version code, 0 when it is not installed.
     */
    public int getWeiXinPlugInVersion()
    {
        return plugInVersion;
    }

    public int getWeiXinPlugInSDKVersion()
    {
        return plugInSdkVersion;
    }
}
