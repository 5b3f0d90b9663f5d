/*
 * Orders a payment with a card already bound, sending only its card number on top of the order
 * fields. The two factories differ only in the command id, 402 or 403, and the answer is parsed by
 * CardPayRequest.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;

/**
 * Orders a payment with a bound card: create for a credit card, createForCashCard for a cash card.
 */
public class ChannelOrderRequest extends CardPayRequest
{
    private ChannelOrderRequest(Context context, PayChannelItem card, ChannelEntry<?> channelEntry,
            PayOrder payOrder, short commandId)
    {
        // card must be non-null, because its number is read here when the request is made, not
        // later when the body is built.
        super(context, channelEntry, payOrder, new String[] {"CardNo"}, new String[] {card.getCardNo()});
        setRequestType(4);
        setCommandId(commandId);
    }

    public static ChannelOrderRequest create(Context context, PayChannelItem card, ChannelEntry<?> channelEntry,
            PayOrder payOrder)
    {
        return new ChannelOrderRequest(context, card, channelEntry, payOrder, (short) 402);
    }

    public static ChannelOrderRequest createForCashCard(Context context, PayChannelItem card,
            ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        return new ChannelOrderRequest(context, card, channelEntry, payOrder, (short) 403);
    }
}
