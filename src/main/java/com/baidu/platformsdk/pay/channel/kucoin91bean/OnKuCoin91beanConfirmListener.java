package com.baidu.platformsdk.pay.channel.kucoin91bean;

/**
 * The user confirmed paying from the 91 bean or Kubi balance (cents; 0 for a fixed-price order).
 */
public interface OnKuCoin91beanConfirmListener
{
    /**
     * The amount is in cents; zero means the order fixes the price itself.
     */
    void onConfirmPay(long cents);
}
