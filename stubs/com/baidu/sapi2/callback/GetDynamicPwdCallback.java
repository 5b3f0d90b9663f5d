/*
 * Stand-in for the passport sign-in SDK's SMS-login-code callback (com.baidu.sapi2), which cannot
 * be had: onCaptchaRequired comes instead of onFailure when a captcha must be typed first.
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetDynamicPwdResult;

public interface GetDynamicPwdCallback extends SapiCallback<GetDynamicPwdResult>
{
    void onCaptchaRequired(GetDynamicPwdResult result);
}
