package com.baidu.platformsdk.pay.channel.yibao.common;

/**
 * Pay with a new credit card.
 */
public interface CreditBindListener
{
    /**
     * Called with the new card's number, validity date, check code and phone.
     */
    void onPay(String cardNumber, String validDate, String cvv, String phone);
}
