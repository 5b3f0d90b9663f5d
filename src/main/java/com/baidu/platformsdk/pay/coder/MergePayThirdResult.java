package com.baidu.platformsdk.pay.coder;

/**
 * An order a third-party pay page pays.
 */
public class MergePayThirdResult
{
}
