/*
 * Builds the request that submits the user's SMS code for a card order the channel has already
 * opened. The private constructor fixes request type 4 and takes the command id, and the two
 * factories differ only in that id (408 or 409). buildRequestBody extends the common pay body with
 * the token, the channel order's message and the code. The class does not override response
 * parsing, so it keeps whatever PayRequestCoder does.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a card order with the SMS code the user got: create for a credit card, createForCashCard
 * for a cash card.
 */
public class PaymentDetailRequest extends PayRequestCoder<Void>
{
    /**
     * The channel's answer to the earlier order request. Only its message is sent back, and
     * getMessage is called on it while the body is built, so it must not be null.
     */
    private final PayChannelResult channelOrder;
    private final String accessToken;
    private final String smsCode;

    private PaymentDetailRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder,
            PayChannelResult channelOrder, String accessToken, String smsCode, short commandId)
    {
        super(context, channelEntry, payOrder);
        this.channelOrder = channelOrder;
        this.accessToken = accessToken;
        this.smsCode = smsCode;
        setRequestType(4);
        setCommandId(commandId);
    }

    public static PaymentDetailRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder,
            PayChannelResult channelOrder, String accessToken, String smsCode)
    {
        return new PaymentDetailRequest(context, channelEntry, payOrder, channelOrder, accessToken, smsCode,
                (short) 408);
    }

    public static PaymentDetailRequest createForCashCard(Context context, ChannelEntry<?> channelEntry,
            PayOrder payOrder, PayChannelResult channelOrder, String accessToken, String smsCode)
    {
        return new PaymentDetailRequest(context, channelEntry, payOrder, channelOrder, accessToken, smsCode,
                (short) 409);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        // Starts from the body that PayRequestCoder builds for the channel and order, so the three
        // keys below are added to it. If the parent already set a key of the same name, put
        // overwrites it.
        JSONObject body = super.buildRequestBody(ctx);
        body.put("AccessToken", accessToken);
        body.put("Message", channelOrder.getMessage());
        body.put("SmsCode", smsCode);
        return body;
    }
}
