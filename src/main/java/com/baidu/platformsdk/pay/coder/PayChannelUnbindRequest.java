/*
 * Builds the request that unbinds one card from a card channel. The body holds the caller's access
 * token, the channel's pay id and type, and the card's number. The two factories differ only in
 * the command id, 410 or 411. This class adds no parsing of the answer, and its result type is
 * Void.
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
 * Unbinds a card from a card channel: create for a credit card, createForCashCard for a cash card.
 */
public class PayChannelUnbindRequest extends ProtocolCoder<Void>
{
    private final ChannelEntry<?> channelEntry;
    /**
     * Only getCardNo is read, and only when the body is built, so the item must still be non-null
     * at that point.
     */
    private final PayChannelItem card;
    private final String accessToken;

    /**
     * Private, so instances come only from the two factories, and each one fixes request type 4.
     */
    private PayChannelUnbindRequest(Context context, ChannelEntry<?> channelEntry, PayChannelItem card,
            String accessToken, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.channelEntry = channelEntry;
        this.card = card;
        this.accessToken = accessToken;
        setRequestType(4);
        setCommandId(commandId);
    }

    public static PayChannelUnbindRequest create(Context context, ChannelEntry<?> channelEntry, PayChannelItem card,
            String accessToken)
    {
        return new PayChannelUnbindRequest(context, channelEntry, card, accessToken, (short) 410);
    }

    public static PayChannelUnbindRequest createForCashCard(Context context, ChannelEntry<?> channelEntry,
            PayChannelItem card, String accessToken)
    {
        return new PayChannelUnbindRequest(context, channelEntry, card, accessToken, (short) 411);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        // channelEntry must be non-null here; unlike PayRequestCoder, this class does not check it
        // for null.
        body.put("PayID", channelEntry.getPayId());
        body.put("PayType", channelEntry.getPayType());
        body.put("CardNo", card.getCardNo());
        return body;
    }
}
