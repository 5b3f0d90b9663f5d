package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by a recharge or game card.
 */
public class CardPayResult
{
}
