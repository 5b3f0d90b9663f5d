/*
 * Stand-in for the WeChat/QQ pay plugin's SDK (com.baidu.platformsdk.wxpay), which cannot be had:
 * the sign-in members, the version query of the pay channels and WeChat pay. The plugin is an app of its own (package com.baidu.platformsdk.wxpay);
 * it answers only when that app and the sign-in app (WeChat or QQ) are installed, with a one-time
 * code for the user signed in there (server.OAuthProviders). WeChat pay answers unpaid (the user
 * leaves WeChat without paying) unless a test's own call to setUserPays(true) says the user pays.
 * Answers come on the main thread.
 */
package com.baidu.platformsdk.wxpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.server.OAuthProviders;

public class BDPWXPaySDK
{
    private static final String PLUGIN_PACKAGE = "com.baidu.platformsdk.wxpay";
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /** Oldest plugin version that can sign in and pay. */
    private static final int MIN_AUTH_VERSION = 1;

    /** The version of this SDK, which the pay server is told. */
    private static final int SDK_VERSION = 1;

    private static volatile boolean userPays;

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
     * The installed versions of WeChat and of the plugin (0 when not installed).
     */
    public static BDPWXPayVersion getBDPWXPayVersion(Context context)
    {
        return new BDPWXPayVersion(versionOf(context, WEIXIN_PACKAGE), versionOf(context, PLUGIN_PACKAGE),
                SDK_VERSION);
    }

    public static void setUserPays(boolean pays)
    {
        userPays = pays;
    }

    /**
     * Pays the order text in WeChat: 0 paid, 2 failed (plugin or WeChat missing), 3 the user left
     * without paying.
     */
    public static void pay(Activity activity, String payInfo, final IPayCallback callback)
    {
        final int status = check(activity, WEIXIN_PACKAGE) != 0 ? 2 : userPays ? 0 : 3;
        final String[] texts = {"支付成功", "", "支付失败", "用户取消"};
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(status, texts[status]);
            }
        });
    }

    /**
     * Gets the plugin of that version: the address goes to the system, which downloads and
     * installs it; 0 once handed over, 2 when nothing can open it.
     */
    public static void updateApp(Context context, String pluginVersion, String url, final IPayCallback callback)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int result;
        try
        {
            context.startActivity(intent);
            result = 0;
        }
        catch (ActivityNotFoundException e)
        {
            result = 2;
        }
        final int status = result;
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(status, status == 0 ? "" : "无法下载插件");
            }
        });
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
