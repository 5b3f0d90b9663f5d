package com.baidu.platformsdk.pay.channel.weixin;

/**
 * An order WeChat pays.
 */
public class WeixinResult
{
}
