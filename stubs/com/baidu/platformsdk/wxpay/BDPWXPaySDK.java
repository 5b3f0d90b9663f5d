/*
 * Stand-in for the WeChat/QQ pay plugin's SDK (com.baidu.platformsdk.wxpay), which cannot be had:
 * the sign-in members and the version query of the pay channels. The plugin is an app of its own (package com.baidu.platformsdk.wxpay);
 * it answers only when that app and the sign-in app (WeChat or QQ) are installed, with a one-time
 * code for the user signed in there (server.OAuthProviders). Answers come on the main thread.
 */
package com.baidu.platformsdk.wxpay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.server.OAuthProviders;

public class BDPWXPaySDK
{
    private static final String PLUGIN_PACKAGE = "com.baidu.platformsdk.wxpay";
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /** Oldest plugin version that can sign in. */
    private static final int MIN_AUTH_VERSION = 1;

    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * WeChat sign-in: the code goes to the WeChat login command.
     */
    public static void auth(Activity activity, String type, IAuthCallback callback)
    {
        int status = check(activity, WEIXIN_PACKAGE);
        String code = status == 0 ? OAuthProviders.issueCode(OAuthProviders.WEIXIN) : null;
        answer(callback, status, code, null);
    }

    /**
     * QQ sign-in: authCode is the openid, token stands for the user's consent.
     */
    public static void qqAuth(Activity activity, String type, IAuthCallback callback)
    {
        int status = check(activity, QQ_PACKAGE);
        String openid = status == 0 ? OAuthProviders.getSignedInUser(OAuthProviders.QQ) : null;
        String token = status == 0 ? OAuthProviders.issueCode(OAuthProviders.QQ) : null;
        answer(callback, status, openid, token);
    }

    /**
     * The installed version of WeChat (0 when it is not installed).
     */
    public static BDPWXPayVersion getBDPWXPayVersion(Context context)
    {
        return new BDPWXPayVersion(versionOf(context, WEIXIN_PACKAGE));
    }

    private static int versionOf(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    private static int check(Activity activity, String appPackage)
    {
        PackageManager pm = activity.getPackageManager();
        try
        {
            if (pm.getPackageInfo(PLUGIN_PACKAGE, 0).versionCode < MIN_AUTH_VERSION)
            {
                return 2;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 1;
        }
        try
        {
            pm.getPackageInfo(appPackage, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 3;
        }
        return 0;
    }

    private static void answer(final IAuthCallback callback, final int status, final String authCode,
            final String token)
    {
        final String[] texts = {"授权成功", "未安装插件", "插件版本过低", "未安装应用"};
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(status, texts[status], authCode, token);
            }
        });
    }
}
