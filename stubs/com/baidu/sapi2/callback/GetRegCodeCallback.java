/*
 * Stand-in for the passport sign-in SDK's registration-code callback (com.baidu.sapi2), which
 * cannot be had: onPhoneNumberExist comes instead of onFailure when the phone has an account.
 */
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetRegCodeResult;

public interface GetRegCodeCallback extends SapiCallback<GetRegCodeResult>
{
    void onPhoneNumberExist(GetRegCodeResult result);
}
