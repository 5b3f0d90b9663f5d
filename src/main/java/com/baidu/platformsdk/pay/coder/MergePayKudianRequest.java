/*
 * Builds the merge-pay request for Kudian. It sends PayRequestCoder's order fields unchanged, the
 * factory sets request type 4 and command 388, and a zero-status answer becomes an empty
 * MergePayKudianResult.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Pays the part of an order Kudian do not cover with a channel (merge pay).
 */
public class MergePayKudianRequest extends PayRequestCoder<MergePayKudianResult>
{
    private MergePayKudianRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static MergePayKudianRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        MergePayKudianRequest coder = new MergePayKudianRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 388);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayKudianResult> result, JSONObject data)
    {
        // A nonzero status returns true and leaves result.second null.
        if (status != 0)
        {
            return true;
        }
        // The answer's fields are ignored; an empty result object stands for success.
        result.second = new MergePayKudianResult();
        return true;
    }
}
