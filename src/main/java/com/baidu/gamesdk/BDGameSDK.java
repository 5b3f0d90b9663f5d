package com.baidu.gamesdk;

import android.content.Context;
import android.os.Bundle;

import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.BindPhoneCheckMailViewController;
import com.baidu.platformsdk.account.BindPhoneCheckPhoneViewController;
import com.baidu.platformsdk.account.BindPhoneViewController;
import com.baidu.platformsdk.account.ModifyPasswordViewController;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadServiceManager;
import com.bridetra.platform.ui.RechargeHistoryViewController;

/**
 * What a game calls: start the SDK once, then log the user in and out, and pay.
 */
public class BDGameSDK
{
    /**
     * @param appId     the game's id at the server
     * @param serverUrl the sign-in and billing server
     */
    public static void init(Context context, String appId, String serverUrl)
    {
        // Delegates to the singleton, which points ProtocolConfig at serverUrl for both sign-in
        // and billing. Only an Activity context also sets up the platform pages, download service
        // and message banner.
        BDPlatformSDK.getInstance().init(context, appId, serverUrl);
    }

    /**
     * Shows the login; the callback gets 0 once a user is logged in, another code when the user
     * closed the login.
     */
    public static void login(Context context, ICallback<Void> callback)
    {
        BDPlatformSDK.getInstance().login(context, callback);
    }

    /**
     * There is no callback. The passport context drops the token and turns auto-login off, so the
     * next login shows the login hub instead of logging back in.
     */
    public static void logout(Context context)
    {
        BDPlatformSDK.getInstance().logout(context);
    }

    /**
     * Opens the password change of the logged-in user.
     */
    public static void modifyPassword(Context context)
    {
        // The password screen reads the user from these extras under "bundle_key_user". The
        // container hands its intent extras to the first screen.
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_key_user", AccountActions.getCurrentUser());
        // The callback is null, so the screen's result goes to no one.
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                return new ModifyPasswordViewController(manager);
            }
        }, extras, null);
    }

    /**
     * True when the logged-in user has a phone.
     */
    public static boolean hasBindPhoneNum(Context context)
    {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        // Returns false, not an exception, when nobody is logged in.
        return loginUser != null && loginUser.hasPhoneNum();
    }

    /**
     * Opens the binding of a first phone.
     */
    public static void bindPhoneNum(Context context)
    {
        // No extras and no callback: the screen gets nothing in and reports nothing back.
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                return new BindPhoneViewController(manager);
            }
        }, null, null);
    }

    /**
     * Opens the change of the bound phone: first the code of the old phone, or for a 91 account
     * with a protection e-mail the code of the e-mail, then the new phone. Nothing without a
     * logged-in user.
     */
    public static void changeBindPhoneNum(Context context)
    {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        if (loginUser == null)
        {
            return;
        }
        // This is read now and captured. The factory runs later in the container's onCreate and
        // uses this choice even if the login changes in between.
        final boolean byEmail = loginUser.isBind91PasswordProtectEmail();
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                if (byEmail)
                {
                    return new BindPhoneCheckMailViewController(manager);
                }
                return new BindPhoneCheckPhoneViewController(manager);
            }
        }, null, null);
    }

    /**
     * Pays the game's order in the cashier: amount in cents (0 lets the user type it), the
     * product's name, the game's order number and its own data for the pay notice. The callback
     * gets 0 and the server's order number when paid (PayResultStatus codes otherwise; -3 when
     * nobody is logged in, with nothing sent).
     */
    public static void pay(Context context, long amount, String productName, String orderId, String extInfo,
            ICallback<String> callback)
    {
        BDPlatformSDK.getInstance().pay(context, amount, productName, orderId, extInfo, callback);
    }

    /**
     * Downloads a game in the SDK's download service (the download manager screen lists it; the
     * file is checked against fileMd5 when one is given). Nothing before the SDK's init has bound
     * the service.
     */
    public static void downLoad(String packageName, String gameName, String versionName, String iconUrl,
            String downloadUrl, String fileMd5, String sourceId)
    {
        // The service is null until it is bound. The task is then dropped with no error to the
        // game.
        DownloadService service = DownloadServiceManager.getInstance().getDownloadService();
        if (service != null)
        {
            service.addDownloadTask(packageName, gameName, versionName, iconUrl, downloadUrl, fileMd5);
        }
    }

    /**
     * Opens the logged-in user's recharge history.
     */
    public static void enterRechargeHistory(Context context)
    {
        // The callback is null, so nothing reports back when the history closes.
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                return new RechargeHistoryViewController(manager);
            }
        }, null, null);
    }
}
