package com.baidu.platformsdk;

import com.baidu.platformsdk.account.coder.LoginUser;

/**
 * What the SDK's own pages may know of the logged-in user.
 */
public class BDPlatformUser
{
    private final boolean guest;

    BDPlatformUser(LoginUser loginUser)
    {
        // Copied once; later changes to the LoginUser do not show here.
        this.guest = loginUser.isGuest();
    }

    public boolean isGuest()
    {
        return guest;
    }
}
