package com.baidu.platformsdk.pay.channel.yibao.common;

import com.baidu.platformsdk.pay.coder.PayChannelResult;

/**
 * The SMS dialog closed: what was typed and how far its countdown ran, to resume it for the same
 * order.
 */
public interface VerifyCodeStoreListener
{
    /**
     * The order lets a reopened dialog tell whether the stored state belongs to it.
     */
    void onDismissStoreInfo(PayChannelResult order, String smsToken, int countdownState, long timeMillis);
}
