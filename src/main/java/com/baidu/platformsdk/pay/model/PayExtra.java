package com.baidu.platformsdk.pay.model;

/**
 * The game's own data for an order, sent with the pay request and handed back to the game's
 * server with the pay notice.
 */
public class PayExtra
{
    /**
     * Passed on unchanged; this class never reads or checks it.
     */
    private final String extInfo;

    public PayExtra(String extInfo)
    {
        this.extInfo = extInfo;
    }

    public String getExtInfo()
    {
        return extInfo;
    }
}
