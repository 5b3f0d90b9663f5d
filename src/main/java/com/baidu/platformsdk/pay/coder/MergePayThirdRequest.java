package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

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

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayThirdResult> result, JSONObject data)
    {
        if (status != 0)
        {
            return true;
        }
        result.second = new MergePayThirdResult();
        return true;
    }
}
