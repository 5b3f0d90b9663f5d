package com.baidu.platformsdk.pay.channel.yibao.common;

import java.util.List;

/**
 * Allowed lengths of a bank card's number, validity date and check code.
 */
public class CardLimitConfig
{
    private List<Integer> cardNoLengthLimit;
    private List<Integer> cardValidLengthLimit;
    private List<Integer> cardChecksumLengthLimit;

    public void setCardNoLengthLimit(List<Integer> cardNoLengthLimit)
    {
        this.cardNoLengthLimit = cardNoLengthLimit;
    }

    public void setCardValidLengthLimit(List<Integer> cardValidLengthLimit)
    {
        this.cardValidLengthLimit = cardValidLengthLimit;
    }

    public void setCardChecksumLengthLimit(List<Integer> cardChecksumLengthLimit)
    {
        this.cardChecksumLengthLimit = cardChecksumLengthLimit;
    }
}
