package com.baidu.platformsdk.account.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Which of the apps the logins hand over to (QQ, WeChat, the KK app, the pay plugin) are
 * installed.
 */
public class AccountPackageUtils
{
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_WEIXIN = "com.tencent.mm";

    public static boolean isAppInstalled(Context context, String packageName)
    {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * -1 when the app is not installed.
     */
    public static int getVersionCode(Context context, String packageName)
    {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? -1 : info.versionCode;
    }

    public static boolean isWeixinInstalled(Context context)
    {
        return isAppInstalled(context, PACKAGE_WEIXIN);
    }

    public static boolean isQqInstalled(Context context)
    {
        return isAppInstalled(context, PACKAGE_QQ);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
