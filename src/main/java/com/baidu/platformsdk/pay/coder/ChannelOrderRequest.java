package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders a payment with a bound card: create for a credit card, createVariant for a cash card.
 */
public class ChannelOrderRequest extends PayRequestCoder<PayChannelResult>
{
    private final PayChannelItem card;

    private ChannelOrderRequest(Context context, PayChannelItem card, ChannelEntry<?> channelEntry,
            PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
        this.card = card;
    }

    private static ChannelOrderRequest create(Context context, PayChannelItem card, ChannelEntry<?> channelEntry,
            PayOrder payOrder, short commandId)
    {
        ChannelOrderRequest coder = new ChannelOrderRequest(context, card, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId(commandId);
        return coder;
    }

    public static ChannelOrderRequest create(Context context, PayChannelItem card, ChannelEntry<?> channelEntry,
            PayOrder payOrder)
    {
        return create(context, card, channelEntry, payOrder, (short) 402);
    }

    public static ChannelOrderRequest createVariant(Context context, PayChannelItem card,
            ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        return create(context, card, channelEntry, payOrder, (short) 403);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = super.buildRequestBody(ctx);
        body.put("CardNo", card.getCardNo());
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, PayChannelResult> result,
            JSONObject data)
    {
        if (status != 0)
        {
            return true;
        }
        PayChannelResult order = PayChannelResult.parse(data);
        if (order == null)
        {
            result.first = missingFieldMessage("Message");
            return false;
        }
        result.second = order;
        return true;
    }
}
