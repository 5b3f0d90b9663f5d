/*
 * Builds the QQ Wallet order request: create fixes request type 4 and command 395. On status 0 the
 * parser sets an empty QqWalletResult; on any other status it leaves the result unset. It returns
 * true in both cases.
 */
package com.baidu.platformsdk.pay.channel.qqwallet;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.coder.PayRequestCoder;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONObject;

/**
 * Orders a payment through QQ Wallet, with the merged part if any.
 */
public class QqWalletRequest extends PayRequestCoder<QqWalletResult>
{
    /**
     * Private, so every instance comes from create, which sets the type and command.
     */
    private QqWalletRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, channelEntry, payOrder);
    }

    public static QqWalletRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        QqWalletRequest coder = new QqWalletRequest(context, channelEntry, payOrder);
        coder.setRequestType(4);
        coder.setCommandId((short) 395);
        return coder;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, QqWalletResult> result, JSONObject data)
    {
        // A nonzero status returns true without creating a result object.
        if (status != 0)
        {
            return true;
        }
        result.second = new QqWalletResult();
        return true;
    }
}
