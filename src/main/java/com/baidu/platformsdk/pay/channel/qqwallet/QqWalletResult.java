package com.baidu.platformsdk.pay.channel.qqwallet;

/**
 * An order QQ Wallet pays.
 */
public class QqWalletResult
{
}
