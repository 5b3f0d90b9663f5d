/*
 * Stand-in for the passport sign-in SDK's on/off setting (com.baidu.sapi2), which cannot be had.
 */
package com.baidu.sapi2.utils.enums;

public enum Switch
{
    ON
}
