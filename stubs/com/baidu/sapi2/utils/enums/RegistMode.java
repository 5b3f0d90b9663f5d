/*
 * Stand-in for the passport sign-in SDK's registration mode (com.baidu.sapi2), which cannot be had.
 */
package com.baidu.sapi2.utils.enums;

public enum RegistMode
{
    FAST
}
