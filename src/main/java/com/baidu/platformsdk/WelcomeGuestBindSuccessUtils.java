package com.baidu.platformsdk;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * The welcome a guest gets once it is a full member: its name and what happens next.
 */
public class WelcomeGuestBindSuccessUtils
{
    /**
     * @param user the user that was a guest (the name is the logged-in user's)
     */
    public static void show(Context context, BDPlatformUser user, String text)
    {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        String name = loginUser == null ? null : loginUser.getDisplayName();
        // With nobody logged in or no display name, only the text is shown, without the welcome.
        if (TextUtils.isEmpty(name))
        {
            ToastUtils.showToast(context, text);
            return;
        }
        // The format string takes the name first, then the text.
        ToastUtils.showToast(context, context.getString(
                ResourceHelper.getStringId(context, "bdp_account_welcome_guest_bind"), name, text));
    }
}
