/*
 * Builds the request that pays an order with a recharge card. The constructor sets request type 4
 * and the given command id, the card password and value are set afterwards through setters, and
 * buildRequestBody appends them to the order fields from PayRequestCoder. GameCardRequest reuses
 * this class with its own command id.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays an order with a mobile recharge card.
 */
public class MobileCardRequest extends PayRequestCoder<CardPayResult>
{
    /**
     * Both stay null until their setters run, so they must be set before the body is built; a null
     * value would drop the key from the body.
     */
    private String cardPass;
    private String cardMoney;

    /**
     * Package-private so that subclasses can pass their own command id; create passes 393.
     */
    MobileCardRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder, short commandId)
    {
        super(context, channelEntry, payOrder);
        setRequestType(4);
        setCommandId(commandId);
    }

    /**
     * @param channelEntry an entry of MobileCardChannel
     */
    public static MobileCardRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        return new MobileCardRequest(context, channelEntry, payOrder, (short) 393);
    }

    public void setCardPass(String cardPass)
    {
        this.cardPass = cardPass;
    }

    /**
     * The card's value in yuan.
     */
    public void setCardMoney(String cardMoney)
    {
        this.cardMoney = cardMoney;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        // The order fields from PayRequestCoder come first, and the card fields are added to that
        // same object.
        JSONObject body = super.buildRequestBody(ctx);
        body.put("CardPass", cardPass);
        body.put("CardMoney", cardMoney);
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, CardPayResult> result,
            JSONObject data)
    {
        // A nonzero status returns true without setting a result.
        if (status != 0)
        {
            return true;
        }
        // Any zero-status answer succeeds with an empty CardPayResult; the answer body is not
        // read.
        result.second = new CardPayResult();
        return true;
    }
}
