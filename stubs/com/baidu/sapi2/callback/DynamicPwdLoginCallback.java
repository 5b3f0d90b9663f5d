/*
 * Stand-in for the passport sign-in SDK's SMS-code login callback (com.baidu.sapi2), which cannot
 * be had.
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.DynamicPwdLoginResult;

public interface DynamicPwdLoginCallback extends SapiCallback<DynamicPwdLoginResult>
{
}
