package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by prepaid card.
 */
public class PrepaidCardResult
{
}
