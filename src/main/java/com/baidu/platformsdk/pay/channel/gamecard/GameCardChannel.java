package com.baidu.platformsdk.pay.channel.gamecard;

import com.baidu.platformsdk.pay.channel.mobilecard.MobileCardChannel;

/**
 * Detail of the game-card channel: what a recharge card has (MobileCardChannel) and the rate of a
 * card's value to what it pays.
 */
public class GameCardChannel extends MobileCardChannel
{
    /**
     * Zero until setRatio runs; nothing here checks its sign or range.
     */
    private double ratio;

    public void setRatio(double ratio)
    {
        this.ratio = ratio;
    }

    public double getRatio()
    {
        return ratio;
    }
}
