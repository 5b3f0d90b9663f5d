/*
 * Builds the third-party merge-pay request. It sends the order fields from PayRequestCoder with
 * request type 4 and command 390. parseResponse reads the server's order number, plus a pay page
 * address or pay app text, into a MergePayThirdResult.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Orders a payment through a third-party pay page, with the merged part if any.
 */
public class MergePayThirdRequest extends PayRequestCoder<MergePayThirdResult>
{
    private MergePayThirdRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static MergePayThirdRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        MergePayThirdRequest coder = new MergePayThirdRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 390);
        return coder;
    }

    /**
     * {"CashOrderSerial", "PayUrl" (pay page) or "PayInfo" (pay app)}; an answer without an order
     * number fails.
     */
    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayThirdResult> result, JSONObject data)
    {
        // A nonzero status returns true and sets neither part of result.
        if (status != 0)
        {
            return true;
        }
        // TextUtils.isEmpty treats null and "" alike, so an absent or an empty CashOrderSerial
        // both fail, with the missing-field text in result.first.
        String orderId = JsonUtils.getString(data, "CashOrderSerial");
        if (TextUtils.isEmpty(orderId))
        {
            result.first = missingFieldMessage("CashOrderSerial");
            return false;
        }
        // PayUrl and PayInfo are both optional: either one may be missing, and each is passed on
        // exactly as JsonUtils.getString returns it.
        result.second = new MergePayThirdResult(orderId, JsonUtils.getString(data, "PayUrl"),
                JsonUtils.getString(data, "PayInfo"));
        return true;
    }
}
