package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.PayOrder;

/**
 * Pays an order with a game card: its password and value, as a mobile recharge card, under the
 * game card's own command.
 */
public class GameCardRequest extends MobileCardRequest
{
    private GameCardRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        // This uses the body (CardPass, CardMoney) and the parsing of MobileCardRequest; only
        // command 394 differs from the mobile card's 393. Set the card password and value before
        // sending.
        super(context, channelEntry, payOrder, (short) 394);
    }

    /**
     * @param channelEntry an entry of GameCardChannel
     */
    public static GameCardRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        return new GameCardRequest(context, channelEntry, payOrder);
    }
}
