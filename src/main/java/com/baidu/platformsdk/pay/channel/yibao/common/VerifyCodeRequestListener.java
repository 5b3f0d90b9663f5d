package com.baidu.platformsdk.pay.channel.yibao.common;

import com.baidu.platformsdk.pay.coder.PayChannelResult;

/**
 * The user asked for the SMS code of the order.
 */
public interface VerifyCodeRequestListener
{
    /**
     * Receives the order whose SMS code should be sent.
     */
    void onRequestVerifyPhoneCode(PayChannelResult order);
}
