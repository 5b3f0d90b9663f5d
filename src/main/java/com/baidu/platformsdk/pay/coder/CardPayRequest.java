/*
 * Builds a card-channel order request for a card the user types in. Each factory fixes four JSON
 * field names, pairs them by index with the caller's values, and sets request type 4 and its own
 * command id. buildRequestBody adds those pairs to the order fields from PayRequestCoder.
 * parseResponse turns a zero-status answer into a PayChannelResult.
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
 * Orders a payment with a new card. create takes a credit card (number, validity date, check code,
 * phone); createForCashCard a cash card (number, phone, id card number, real name). The answer is the
 * card channel's order.
 */
public class CardPayRequest extends PayRequestCoder<PayChannelResult>
{
    /**
     * Parallel with values: fieldNames[i] is the JSON key for values[i], so values must be at
     * least as long as fieldNames or the body loop throws.
     */
    private final String[] fieldNames;
    private final String[] values;

    /**
     * Package-private so ChannelOrderRequest can reuse it with a single card-number pair instead
     * of four fields.
     */
    CardPayRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder, String[] fieldNames,
            String[] values)
    {
        super(context, channelEntry, payOrder);
        this.fieldNames = fieldNames;
        this.values = values;
    }

    public static CardPayRequest create(Context context, String cardNumber, String validDate, String cvv,
            String phone, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        CardPayRequest coder = new CardPayRequest(context, channelEntry, payOrder,
                new String[] {"CardNo", "ValidDate", "CVV2", "Phone"}, new String[] {cardNumber, validDate, cvv, phone});
        coder.setRequestType(4);
        coder.setCommandId((short) 404);
        return coder;
    }

    /**
     * Works like create but uses the cash-card field set and command 405 instead of 404.
     */
    public static CardPayRequest createForCashCard(Context context, String cardNumber, String phone, String idNumber,
            String realName, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        CardPayRequest coder = new CardPayRequest(context, channelEntry, payOrder,
                new String[] {"CardNo", "Phone", "IDCardNo", "RealName"}, new String[] {cardNumber, phone, idNumber,
                        realName});
        coder.setRequestType(4);
        coder.setCommandId((short) 405);
        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = super.buildRequestBody(ctx);
        for (int i = 0; i < fieldNames.length; i++)
        {
            // Android's JSONObject.put removes the key when the value is null, so a field the
            // caller left null is missing from the body rather than sent as null.
            body.put(fieldNames[i], values[i]);
        }
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, PayChannelResult> result,
            JSONObject data)
    {
        // A nonzero status returns true without setting result.second.
        if (status != 0)
        {
            return true;
        }
        PayChannelResult order = PayChannelResult.parse(data);
        // A zero-status answer without a Message fails: result.first gets the missing-field text
        // and the method returns false.
        if (order == null)
        {
            result.first = missingFieldMessage("Message");
            return false;
        }
        result.second = order;
        return true;
    }
}
