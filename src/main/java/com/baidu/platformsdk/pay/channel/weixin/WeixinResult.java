package com.baidu.platformsdk.pay.channel.weixin;

/**
 * An order WeChat pays: the server's order number and the order text for the pay plugin; when the
 * plugin is missing or too old, where to get the one the server wants.
 */
public class WeixinResult
{
    private final String orderId;
    private final String payInfo;
    private final String pluginUrl;
    private final String pluginVersion;

    /**
     * orderId is non-empty whenever the server reported success. On a refusal any field may be
     * empty.
     */
    WeixinResult(String orderId, String payInfo, String pluginUrl, String pluginVersion)
    {
        this.orderId = orderId;
        this.payInfo = payInfo;
        this.pluginUrl = pluginUrl;
        this.pluginVersion = pluginVersion;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPayInfo()
    {
        return payInfo;
    }

    public String getPluginUrl()
    {
        return pluginUrl;
    }

    public String getPluginVersion()
    {
        return pluginVersion;
    }
}
