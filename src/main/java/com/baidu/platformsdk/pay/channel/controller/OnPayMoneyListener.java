package com.baidu.platformsdk.pay.channel.controller;

/**
 * The user chose how much to pay (cents).
 */
public interface OnPayMoneyListener
{
    /**
     * Called only with an amount above zero and within the channel's limits, inclusive.
     */
    void onPayMoney(long cents);
}
