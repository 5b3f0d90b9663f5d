/*
 * Holds one channel group as the server describes it: its id, name, offer text, action type,
 * priority and the entries that pay through it. PayFlowCenter picks the pay flow by the id and
 * pays through the first entry.
 */
package com.baidu.platformsdk.pay.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel group the server lists (e.g. "BaiduBeanPay", "WeixinWallet") with its entries.
 */
public class PayChannel
{
    private String id;
    private String name;
    private String specialOfferDesc;
    private int actionType;
    private int priority;
    /**
     * Never null: it starts empty, and setEntries replaces it with a fresh list each time.
     */
    private List<ChannelEntry> entries = new ArrayList<ChannelEntry>();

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

    public String getSpecialOfferDesc()
    {
        return specialOfferDesc;
    }

    public void setSpecialOfferDesc(String specialOfferDesc)
    {
        this.specialOfferDesc = specialOfferDesc;
    }

    public void setActionType(int actionType)
    {
        this.actionType = actionType;
    }

    /**
     * Order among the channels; 0 (the default) means none.
     */
    public int getPriority()
    {
        return priority;
    }

    public <T> void setEntries(List<ChannelEntry<T>> entries)
    {
        // Copies the given list into a new list, so later changes to the caller's list do not show
        // here.
        this.entries = new ArrayList<ChannelEntry>(entries);
    }

    public List<ChannelEntry> getEntries()
    {
        // Returns the live list, so changes made through it alter this channel. Callers that read
        // element 0, as PayFlowCenter does, need at least one entry.
        return entries;
    }
}
