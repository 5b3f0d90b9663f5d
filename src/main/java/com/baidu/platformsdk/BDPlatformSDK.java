package com.baidu.platformsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.operationsdk.BDGameSDK;
import com.baidu.platformsdk.account.AccountUpgradeViewController;
import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.LoginAutoViewController;
import com.baidu.platformsdk.account.LoginBaiduViewNewControllerFt;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.action.PassportAction;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.floatview.DKFloatMessageWindow;

/**
 * The SDK inside: starts it and opens its screens for the game's calls (com.baidu.gamesdk.BDGameSDK)
 * and for its own pages.
 */
public class BDPlatformSDK
{
    /** Meta-data of the game's application: URL scheme prefixes, '#'-separated. */
    private static final String META_SUPPORT_SCHEME = "BDPlatformSupportScheme";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final BDPlatformSDK instance = new BDPlatformSDK();

    /**
     * Bound to the main looper whatever thread calls in. openLogin uses it to start the login
     * after create() returns.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static BDPlatformSDK getInstance()
    {
        return instance;
    }

    /**
     * Points the protocol layer at the server and loads the saved accounts. In a cloud phone the
     * login takes the cloud host's user.
     */
    public void init(Context context, String appId, String serverUrl)
    {
        // The account and pay URLs are both set to the one serverUrl.
        ProtocolConfig.appId = appId;
        ProtocolConfig.accountUrl = serverUrl;
        ProtocolConfig.payUrl = serverUrl;
        // openLogin's factory reads cloudGameMode, so init must run before login opens.
        ProtocolConfig.setCloudGameMode(BDGameSDK.getInstance(context).isCloudPhoneEnvironment());
        BDPlatformPassportContext.getInstance().init(context);
        if (context instanceof Activity)
        {
            // the platform pages and the download service, and the message banner over the game
            Activity game = (Activity) context;
            // The flag is true only for ORIENTATION_LANDSCAPE. Portrait and undefined both pass
            // false.
            DKPlatformInternal.getInstance().init(game,
                    game.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            DKFloatMessageWindow.getInstance().setContext(game);
            DKFloatMessageWindow.getInstance().showFloatWindow();
        }
    }

    /**
     * Opens the login once the protocol handshake is done: the saved account logs in by itself
     * when there is one, else the login hub shows. The callback gets the container's result
     * (0 = logged in), or the handshake's failure.
     */
    public void login(Context context, final ICallback<Void> callback)
    {
        // When the handshake fails, onPreActionFail reports it and execute does not open the
        // login.
        AccountActions.runAction(context, new PassportAction(context)
        {
            @Override
            protected void onPreActionFail(Context context, int code, String desc)
            {
                callback.onCallback(code, desc, null);
            }

            @Override
            protected void execute(Context context)
            {
                openLogin(context, callback);
            }
        });
    }

    private void openLogin(Context context, ICallback<Void> callback)
    {
        // Looked up once, before the container opens. Null means there is no saved account.
        final BDPlatformPassport passport = BDPlatformPassportContext.getInstance().getAutoLoginPassport(context);
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                // In cloud mode the auto-login controller is always used, even with no saved
                // passport. Otherwise only a saved passport leads to it.
                if (!ProtocolConfig.cloudGameMode && passport == null)
                {
                    return new LoginBaiduViewNewControllerFt(manager);
                }
                final LoginAutoViewController controller = new LoginAutoViewController(manager);
                // started once the container has shown its view
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (ProtocolConfig.cloudGameMode)
                        {
                            // In cloud mode the passport is not used and may be null.
                            controller.exeCloudLogin();
                        }
                        else
                        {
                            controller.exeAutoLogin(passport);
                        }
                    }
                });
                return controller;
            }
        }, null, callback);
    }

    /**
     * Logs the user out (the server drops the access token, auto-login is off).
     */
    public void logout(Context context)
    {
        BDPlatformPassportContext.getInstance().logout(context);
    }

    /**
     * Opens the cashier for the game's order (see PaymodeViewControllerDispatcher.start).
     */
    public void pay(Context context, long amount, String productName, String orderId, String extInfo,
            ICallback<String> callback)
    {
        PaymodeViewControllerDispatcher.start(context, new PayOrder(orderId, productName, amount),
                new PayExtra(extInfo), callback);
    }

    /**
     * Logs the current user out and opens the login for another account.
     */
    public void changeAccount(Activity activity, ICallback<Void> callback)
    {
        // Logging out first turns auto-login off, so the login below shows the hub instead of
        // returning to the account just left.
        logout(activity);
        login(activity, callback);
    }

    /**
     * Opens the guest upgrade (bind a phone, or log in to a Baidu account). The callback gets 0 once
     * the guest is a full member, -5002 when the user chose to log in the account the guest's
     * choice belongs to instead.
     *
     * @param upgradeFrom 3 when the upgrade comes before a payment
     */
    public void guestToFullMember(Context context, ICallback<Void> callback, final int upgradeFrom)
    {
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                // upgradeFrom is passed on unchanged, for example 3 before a payment.
                return new AccountUpgradeViewController(manager, upgradeFrom);
            }
        }, null, callback);
    }

    /**
     * The logged-in user, null when nobody is logged in.
     */
    public BDPlatformUser getLoginUserInternal(Context context)
    {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        // Each call returns a new wrapper holding only the guest flag as it is now. It does not
        // follow later changes.
        return loginUser == null ? null : new BDPlatformUser(loginUser);
    }

    /**
     * URL scheme prefixes ('#'-separated) an SDK web page may hand to other apps, from the game's
     * application meta-data; null when the game gives none.
     */
    public String getSupportScheme(Context context)
    {
        try
        {
            // Reads the game's own package meta-data. A missing package is treated like missing
            // meta-data, so the result is null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getString also gives null when the key is absent or its value is not a
            // String.
            return metaData == null ? null : metaData.getString(META_SUPPORT_SCHEME);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
