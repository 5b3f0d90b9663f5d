/*
 * Builds the merge-pay request for Baidu beans. The order fields come unchanged from
 * PayRequestCoder, the factory sets request type 4 and command 387, and a zero-status answer
 * yields an empty MergePayBaiduBeanResult.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Pays the part of an order the Baidu bean balance does not cover with a channel (merge pay).
 */
public class MergePayBaiduBeanRequest extends PayRequestCoder<MergePayBaiduBeanResult>
{
    private MergePayBaiduBeanRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static MergePayBaiduBeanRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        MergePayBaiduBeanRequest coder = new MergePayBaiduBeanRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 387);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayBaiduBeanResult> result, JSONObject data)
    {
        // A nonzero status returns true and leaves result.second unset.
        if (status != 0)
        {
            return true;
        }
        // The answer body is not read; the only thing that marks success is the non-null empty
        // result.
        result.second = new MergePayBaiduBeanResult();
        return true;
    }
}
