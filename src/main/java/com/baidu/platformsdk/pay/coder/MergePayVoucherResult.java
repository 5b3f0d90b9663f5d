package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by a voucher and a channel together.
 */
public class MergePayVoucherResult
{
}
