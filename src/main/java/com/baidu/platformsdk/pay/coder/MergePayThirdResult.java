package com.baidu.platformsdk.pay.coder;

/**
 * An order a third party pays: the server's order number and, for a pay page, its address, or
 * for a pay app, the order text it takes.
 */
public class MergePayThirdResult
{
    private final String orderId;
    private final String payUrl;
    private final String payInfo;

    /**
     * MergePayThirdResult is built in this package by MergePayThirdRequest. orderId is never empty
     * there, while payUrl and payInfo are passed unchecked.
     */
    MergePayThirdResult(String orderId, String payUrl, String payInfo)
    {
        this.orderId = orderId;
        this.payUrl = payUrl;
        this.payInfo = payInfo;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPayUrl()
    {
        return payUrl;
    }

    public String getPayInfo()
    {
        return payInfo;
    }
}
