package com.baidu.platformsdk.pay.channel.controller;

import com.baidu.platformsdk.pay.result.PayResultStatus;

/**
 * What a pay app reports back: the result, and when to show or hide the loading indicator.
 */
public interface PayViewCallback<T>
{
    void callback(PayResultStatus status, T message);

    void loadingShow(String text);

    void loadingHide();
}
