/*
 * Stand-in for the passport sign-in SDK's result of the same name (com.baidu.sapi2), which cannot
 * be had.
 */
package com.baidu.sapi2.result;

public class GetDynamicPwdResult extends SapiResult
{
}
