package com.baidu.platformsdk.pay.channel.yibao.common;

import com.baidu.platformsdk.pay.coder.PayChannelItem;

/**
 * On the bound-card list: pay with a card, or bind another one.
 */
public interface CardChooseListener
{
    /**
     * The user wants to bind a card that is not in the list.
     */
    void onSelectOtherCard();

    void onPay(PayChannelItem card);
}
