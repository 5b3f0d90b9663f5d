package com.baidu.platformsdk.pay.coder;

/**
 * An order a web page pays: the server's order number and the page.
 */
public class JumpUrlResult
{
    private String cashOrderSerial;
    private String jumpUrl;

    public void setCashOrderSerial(String cashOrderSerial)
    {
        this.cashOrderSerial = cashOrderSerial;
    }

    /**
     * This returns the cashOrderSerial set above. Both fields stay null until they are set.
     */
    public String getOrderNo()
    {
        return cashOrderSerial;
    }

    public void setJumpUrl(String jumpUrl)
    {
        this.jumpUrl = jumpUrl;
    }

    public String getUrl()
    {
        return jumpUrl;
    }
}
