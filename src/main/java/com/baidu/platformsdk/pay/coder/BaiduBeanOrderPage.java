package com.baidu.platformsdk.pay.coder;

/**
 * One page of the user's Baidu bean orders.
 */
public class BaiduBeanOrderPage
{
}
