package com.baidu.platformsdk.pay.channel.mobilecard;

import java.util.List;

/**
 * Detail of the mobile recharge-card channel: the card bank, the card values (cents) and the
 * allowed card number and password lengths.
 */
public class MobileCardChannel
{
    private String bankId;
    private List<Long> amountList;
    /**
     * Each entry is one allowed length, not a bound. Every field stays null until its setter runs,
     * and the setters keep the caller's lists as given.
     */
    private List<Integer> cardNoLengthLimit;
    private List<Integer> cardPswLengthLimit;

    public void setBankId(String bankId)
    {
        this.bankId = bankId;
    }

    public void setAmountList(List<Long> amountList)
    {
        this.amountList = amountList;
    }

    public void setCardNoLengthLimit(List<Integer> cardNoLengthLimit)
    {
        this.cardNoLengthLimit = cardNoLengthLimit;
    }

    public void setCardPswLengthLimit(List<Integer> cardPswLengthLimit)
    {
        this.cardPswLengthLimit = cardPswLengthLimit;
    }
}
