package com.baidu.platformsdk.pay.channel.yibao.common;

/**
 * The two card channels: QuickPay credit cards and YiBao cash (debit) cards.
 */
public enum CardType
{
    /**
     * Renaming a constant changes its name() and what valueOf() accepts.
     */
    creditCard, cashCard
}
