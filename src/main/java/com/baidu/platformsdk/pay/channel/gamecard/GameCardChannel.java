package com.baidu.platformsdk.pay.channel.gamecard;

import java.util.List;

/**
 * Detail of the game-card channel: the card bank, the card values (cents), the rate of a card's
 * value to what it pays and the allowed card number and password lengths.
 */
public class GameCardChannel
{
    private String bankId;
    private List<Long> amountList;
    private double ratio;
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

    public void setRatio(double ratio)
    {
        this.ratio = ratio;
    }

    public double getRate()
    {
        return ratio;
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
