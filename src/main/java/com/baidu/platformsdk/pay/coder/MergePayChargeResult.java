package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by a recharge.
 */
public class MergePayChargeResult
{
}
