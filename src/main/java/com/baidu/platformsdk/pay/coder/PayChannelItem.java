package com.baidu.platformsdk.pay.coder;

/**
 * A bank card the user bound to a card channel.
 */
public class PayChannelItem
{
    private final String bankName;
    private final String cardNo;
    private final String phone;

    PayChannelItem(String bankName, String cardNo, String phone)
    {
        this.bankName = bankName;
        this.cardNo = cardNo;
        this.phone = phone;
    }

    public String getBankName()
    {
        return bankName;
    }

    public String getCardNo()
    {
        return cardNo;
    }

    public String getPhone()
    {
        return phone;
    }
}
