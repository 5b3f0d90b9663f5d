package com.baidu.platformsdk.pay.coder;

/**
 * A bank card the user bound to a card channel.
 */
public class PayChannelItem
{
    private final String bankName;
    private final String cardNo;
    private final String phone;
    private final String idNumber;
    private final String cardValidDate;

    /**
     * PayChannelListRequest builds these from a CardList entry. There cardNo is never empty,
     * phone, idNumber and validity default to "", and bankName has no default.
     */
    PayChannelItem(String bankName, String cardNo, String phone, String idNumber, String cardValidDate)
    {
        this.bankName = bankName;
        this.cardNo = cardNo;
        this.phone = phone;
        this.idNumber = idNumber;
        this.cardValidDate = cardValidDate;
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

    /**
     * The holder's id card number (cash cards; "" for credit cards).
     */
    public String getIdNumber()
    {
        return idNumber;
    }

    /**
     * The card's validity date (credit cards; "" for cash cards).
     */
    public String getCardValidDate()
    {
        return cardValidDate;
    }
}
