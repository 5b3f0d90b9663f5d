package com.baidu.platformsdk.product;

/**
 * The passport product line of the game, as the server gives it in the handshake.
 */
public class ProductInfo
{
    private String tpl;
    private String appId;
    private String appSignKey;

    /**
     * Any of the three may be null when the handshake answer lacks the field. ProtocolRequest
     * requires none of them.
     */
    public ProductInfo(String tpl, String appId, String appSignKey)
    {
        this.tpl = tpl;
        this.appId = appId;
        this.appSignKey = appSignKey;
    }

    public String getTpl()
    {
        return tpl;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getAppSignKey()
    {
        return appSignKey;
    }
}
