/*
 * Sends a prepaid-card pay order through PayRequestCoder for the given channel and order. The
 * constructor is private and create sets request type 4 and command 392 after building, so create
 * is the only way to get a ready coder from outside.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Orders a payment by prepaid card, with the merged part if any.
 */
public class PrepaidCardRequest extends PayRequestCoder<PrepaidCardResult>
{
    private PrepaidCardRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static PrepaidCardRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        PrepaidCardRequest coder = new PrepaidCardRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 392);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, PrepaidCardResult> result, JSONObject data)
    {
        // A non-zero status still returns true but leaves result.second unchanged. On status 0 an
        // empty PrepaidCardResult is stored, and the data object is never read.
        if (status != 0)
        {
            return true;
        }
        result.second = new PrepaidCardResult();
        return true;
    }
}
