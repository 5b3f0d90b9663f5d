package com.baidu.platformsdk.pay.channel.yibao.common;

import com.baidu.platformsdk.pay.coder.PayChannelItem;

/**
 * The user confirmed unbinding a card.
 */
public interface BankCardRemoveBindListener
{
    /**
     * Receives the card the user chose to unbind.
     */
    void onRemoveBind(PayChannelItem card);
}
