package com.baidu.platformsdk.pay.channel;

import java.util.List;

/**
 * One way to pay inside a channel group, as the server lists it: its ids, the amounts it takes
 * (cents) and a detail of type T for the channels that need more.
 */
public class ChannelEntry<T>
{
    private String id;
    private String name;
    private String payId;
    private String payType;
    private long amountMin;
    private long amountMax;
    private int queryTime;
    private String hintText;
    private List<Long> amountList;
    private T channel;
    private String channelKey;
    private long fee;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPayId()
    {
        return payId;
    }

    public void setPayId(String payId)
    {
        this.payId = payId;
    }

    public String getPayType()
    {
        return payType;
    }

    public void setPayType(String payType)
    {
        this.payType = payType;
    }

    /**
     * The smallest amount in cents the entry takes. It is 0 until set.
     */
    public long getMinAmount()
    {
        return amountMin;
    }

    public void setMinAmount(long amountMin)
    {
        this.amountMin = amountMin;
    }

    /**
     * The largest amount in cents the entry takes. It is 0 until set.
     */
    public long getMaxAmount()
    {
        return amountMax;
    }

    public void setMaxAmount(long amountMax)
    {
        this.amountMax = amountMax;
    }

    public void setQueryTime(int queryTime)
    {
        this.queryTime = queryTime;
    }

    /**
     * The channel's notice for the user ("" when none).
     */
    public String getHintText()
    {
        return hintText;
    }

    public void setHintText(String hintText)
    {
        this.hintText = hintText;
    }

    /**
     * The amounts (cents) the channel offers to pick from, or null.
     */
    public List<Long> getAmountList()
    {
        return amountList;
    }

    /**
     * The list object is stored as given, so later changes the caller makes to it show through
     * getAmountList.
     */
    public void setAmountList(List<Long> amountList)
    {
        this.amountList = amountList;
    }

    /**
     * The fee the channel charges on a payment, in whole yuan (0: none).
     */
    public long getFee()
    {
        // Unlike the amounts, the fee is in yuan. A fee of 2 is 200 cents when compared with
        // getMinAmount.
        return fee;
    }

    public void setFee(long fee)
    {
        this.fee = fee;
    }

    /**
     * Returns what setChannel stored, or null if setChannel was never called.
     */
    public T getExtraData()
    {
        return channel;
    }

    public void setChannel(T channel)
    {
        this.channel = channel;
    }

    public void setChannelKey(String channelKey)
    {
        this.channelKey = channelKey;
    }
}
