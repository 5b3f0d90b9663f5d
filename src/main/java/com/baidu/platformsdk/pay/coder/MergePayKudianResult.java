package com.baidu.platformsdk.pay.coder;

/**
 * An order paid by Kudian and a channel together.
 */
public class MergePayKudianResult
{
}
