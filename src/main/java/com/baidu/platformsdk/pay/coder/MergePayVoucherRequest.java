/*
 * Builds the voucher merge-pay request. The order fields are PayRequestCoder's, unchanged, the
 * factory sets request type 4 and command 389, and a zero-status answer produces an empty
 * MergePayVoucherResult.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Pays the part of an order a voucher does not cover with a channel (merge pay).
 */
public class MergePayVoucherRequest extends PayRequestCoder<MergePayVoucherResult>
{
    private MergePayVoucherRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static MergePayVoucherRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        MergePayVoucherRequest coder = new MergePayVoucherRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 389);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, MergePayVoucherResult> result, JSONObject data)
    {
        // A nonzero status returns true and leaves result.second unset.
        if (status != 0)
        {
            return true;
        }
        // data is not read; a zero status is enough for the empty result.
        result.second = new MergePayVoucherResult();
        return true;
    }
}
