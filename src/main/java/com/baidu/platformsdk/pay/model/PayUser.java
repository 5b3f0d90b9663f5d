package com.baidu.platformsdk.pay.model;

import android.text.TextUtils;

import com.baidu.platformsdk.account.coder.LoginUser;

/**
 * The user who pays: the logged-in user as the pay screens show it.
 */
public class PayUser
{
    private final String userName;

    private PayUser(String userName)
    {
        this.userName = userName;
    }

    public static PayUser fromLoginUser(LoginUser loginUser)
    {
        String name = loginUser.getDisplayName();
        // Null or empty display name falls back to the account name, so the pay screens show
        // something when no display name was set.
        if (TextUtils.isEmpty(name))
        {
            name = loginUser.getAccountName();
        }
        return new PayUser(name);
    }

    public String getUserName()
    {
        return userName;
    }
}
