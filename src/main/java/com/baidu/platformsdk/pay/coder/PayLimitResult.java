package com.baidu.platformsdk.pay.coder;

/**
 * How much the user may still pay.
 */
public class PayLimitResult
{
}
