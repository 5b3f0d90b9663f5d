/*
 * Holds a third-party platform's type, login page address and callback address, each filled in
 * through its own setter.
 */
package com.baidu.platformsdk.account.coder;

/**
 * Login page and callback address of a third-party platform.
 */
public class ThirdPartyConfig
{
    private String platformType;
    private String loginUrl;
    private String callbackUrl;

    public void setPlatformType(String platformType)
    {
        this.platformType = platformType;
    }

    public void setLoginUrl(String loginUrl)
    {
        this.loginUrl = loginUrl;
    }

    public void setCallbackUrl(String callbackUrl)
    {
        this.callbackUrl = callbackUrl;
    }
}
