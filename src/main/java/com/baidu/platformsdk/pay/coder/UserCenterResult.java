package com.baidu.platformsdk.pay.coder;

/**
 * The user's pay center summary.
 */
public class UserCenterResult
{
}
