package com.baidu.platformsdk.pay.channel.yibao.common;

/**
 * Pay with a new cash card.
 */
public interface BankCardBindListener
{
    /**
     * Called with the new card's number, the holder's ID card, name and phone.
     */
    void onPay(String cardNumber, String idCard, String userName, String phoneNo);
}
