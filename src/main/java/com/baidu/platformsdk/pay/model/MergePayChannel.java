package com.baidu.platformsdk.pay.model;

/**
 * What pays the rest of an order together with the chosen channel.
 */
public enum MergePayChannel
{
    /** The Baidu bean balance. */
    BEAN_MERGE
}
