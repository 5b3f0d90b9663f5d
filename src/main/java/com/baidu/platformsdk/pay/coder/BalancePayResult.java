package com.baidu.platformsdk.pay.coder;

/**
 * An order paid from the account (voucher or Kudian): the server's order number.
 */
public class BalancePayResult
{
    private final String orderId;

    /**
     * Package-private, so only code in this package creates one.
     */
    BalancePayResult(String orderId)
    {
        this.orderId = orderId;
    }

    public String getOrderId()
    {
        return orderId;
    }
}
