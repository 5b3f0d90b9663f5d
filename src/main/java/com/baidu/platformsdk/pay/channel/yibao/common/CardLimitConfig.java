package com.baidu.platformsdk.pay.channel.yibao.common;

import java.util.List;

/**
 * Allowed lengths of a bank card's number, validity date and check code.
 */
public class CardLimitConfig
{
    /**
     * Each list holds the allowed lengths. Null means no limit; see allows.
     */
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

    public boolean isCardNoLengthAllowed(int length)
    {
        return allows(cardNoLengthLimit, length);
    }

    public boolean isValidLengthAllowed(int length)
    {
        return allows(cardValidLengthLimit, length);
    }

    public boolean isChecksumLengthAllowed(int length)
    {
        return allows(cardChecksumLengthLimit, length);
    }

    /**
     * A length is allowed when it is one of the listed ones; any length is allowed when the
     * server listed none.
     */
    private static boolean allows(List<Integer> lengths, int length)
    {
        // An empty list, unlike null, allows no length at all, because contains is false for every
        // value.
        return lengths == null || lengths.contains(length);
    }
}
