/*
 * Builds the recharge request for merge pay. The order fields come from PayRequestCoder as they
 * are, the factory sets request type 4 and command 391, and a zero-status answer gives an empty
 * MergePayChargeResult.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Orders a recharge of the balance that pays the order, with the merged part if any.
 */
public class MergePayChargeRequest extends PayRequestCoder<MergePayChargeResult>
{
    private MergePayChargeRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static MergePayChargeRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        MergePayChargeRequest coder = new MergePayChargeRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 391);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayChargeResult> result, JSONObject data)
    {
        // A nonzero status returns true without setting any result.
        if (status != 0)
        {
            return true;
        }
        // Nothing is read from data; a zero status alone makes the result.
        result.second = new MergePayChargeResult();
        return true;
    }
}
