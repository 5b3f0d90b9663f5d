package com.baidu.platformsdk.pay.channel;

import java.util.List;

/**
 * The channels the cashier offers: the one used last time, the Baidu bean channel (which pays
 * from the balance) and the others in the server's order.
 */
public class PayChannelList
{
    /**
     * The channel used last time, kept apart from the list so the cashier can offer it first.
     */
    private PayChannel localChannel;
    private PayChannel beanChannel;
    /**
     * Stored and returned as given, so the setter's caller and every getter share one list.
     */
    private List<PayChannel> channels;

    public PayChannel getLocalChannel()
    {
        return localChannel;
    }

    public void setLocalChannel(PayChannel localChannel)
    {
        this.localChannel = localChannel;
    }

    public PayChannel getBeanChannel()
    {
        return beanChannel;
    }

    public void setBeanChannel(PayChannel beanChannel)
    {
        this.beanChannel = beanChannel;
    }

    public List<PayChannel> getChannels()
    {
        return channels;
    }

    public void setChannels(List<PayChannel> channels)
    {
        this.channels = channels;
    }
}
