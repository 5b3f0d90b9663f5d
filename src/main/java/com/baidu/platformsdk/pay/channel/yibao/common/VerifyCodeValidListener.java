package com.baidu.platformsdk.pay.channel.yibao.common;

import com.baidu.platformsdk.pay.coder.PayChannelResult;

/**
 * The user typed the SMS code that confirms the order.
 */
public interface VerifyCodeValidListener
{
    /**
     * Receives the order with the code as typed, to submit it for confirmation.
     */
    void onValidVerifyCode(PayChannelResult order, String code);
}
