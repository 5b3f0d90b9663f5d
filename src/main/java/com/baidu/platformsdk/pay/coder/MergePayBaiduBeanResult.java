package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by Baidu beans and a channel together.
 */
public class MergePayBaiduBeanResult
{
}
