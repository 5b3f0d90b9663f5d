/*
 * Stand-in for the KK app's auth client (com.baidu.platformsdk.kkauth), which cannot be had. It
 * answers only when the KK app (com.kk.bridetra, version 2 or later) is installed, with a one-time
 * code for the user signed in there (server.OAuthProviders). Answers come on the main thread.
 */
package com.baidu.platformsdk.kkauth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.server.OAuthProviders;
import com.bridetra.platform.kwdownload.utils.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KkAuthClient
{
    private static final String KK_PACKAGE = "com.kk.bridetra";
    private static final int MIN_VERSION = 2;

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void authLogin(Activity activity, String appId, String scope, String responseType,
            final KkAuthCallback callback)
    {
        int version = PackageUtil.getAppVersionCode(activity, KK_PACKAGE);
        int errorCode = 1;
        String json = version < 0 ? "未安装玩刻" : "玩刻版本过低";
        if (version >= MIN_VERSION)
        {
            try
            {
                JSONObject answer = new JSONObject();
                answer.put(responseType, OAuthProviders.issueCode(OAuthProviders.KK));
                errorCode = 0;
                json = answer.toString();
            }
            catch (JSONException e)
            {
                json = e.getMessage();
            }
        }
        final int code = errorCode;
        final String text = json;
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(code, text);
            }
        });
    }
}
