package com.baidu.platformsdk.account.util;

import android.content.Context;

import com.bridetra.platform.kwdownload.utils.PackageUtil;

/**
 * Whether the apps the logins hand over to (QQ, WeChat) are installed.
 */
public class AccountPackageUtils
{
    /**
     * These are Android package names. The checks only tell whether a package of that name is
     * installed.
     */
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_WEIXIN = "com.tencent.mm";

    public static boolean isWeixinInstalled(Context context)
    {
        return PackageUtil.isAppInstall(context, PACKAGE_WEIXIN);
    }

    public static boolean isQqInstalled(Context context)
    {
        return PackageUtil.isAppInstall(context, PACKAGE_QQ);
    }
}
