/*
 * Builds the request that has a card channel send the SMS code for an order it returned earlier.
 * The body holds the caller's access token, the channel's pay id and type, and the order's Message
 * text. create and createForCashCard differ only in the command id, 406 or 407, and the result
 * type is Void.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the card channel to send the SMS code that confirms a card order: create for a credit
 * card, createForCashCard for a cash card.
 */
public class PaymentConfirmRequest extends ProtocolCoder<Void>
{
    private final ChannelEntry<?> channelEntry;
    /**
     * Only getMessage is read, and only when the body is built; this order and channelEntry must
     * both be non-null by then.
     */
    private final PayChannelResult channelOrder;
    private final String accessToken;

    /**
     * Private, so only the two factories build it, and each one sets request type 4.
     */
    private PaymentConfirmRequest(Context context, ChannelEntry<?> channelEntry, PayChannelResult channelOrder,
            String accessToken, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.channelEntry = channelEntry;
        this.channelOrder = channelOrder;
        this.accessToken = accessToken;
        setRequestType(4);
        setCommandId(commandId);
    }

    public static PaymentConfirmRequest create(Context context, ChannelEntry<?> channelEntry,
            PayChannelResult channelOrder, String accessToken)
    {
        return new PaymentConfirmRequest(context, channelEntry, channelOrder, accessToken, (short) 406);
    }

    public static PaymentConfirmRequest createForCashCard(Context context, ChannelEntry<?> channelEntry,
            PayChannelResult channelOrder, String accessToken)
    {
        return new PaymentConfirmRequest(context, channelEntry, channelOrder, accessToken, (short) 407);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        body.put("PayID", channelEntry.getPayId());
        body.put("PayType", channelEntry.getPayType());
        // The Message is the order text from the earlier order answer, sent back unchanged.
        body.put("Message", channelOrder.getMessage());
        return body;
    }
}
