package com.baidu.platformsdk.action;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.UICallback;
import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.AccountAutoLoginTask;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.GuestAutoLoginTask;
import com.baidu.platformsdk.account.coder.PhoneVerifyCodeCoder;
import com.baidu.platformsdk.account.coder.PlatformLoginTask;
import com.baidu.platformsdk.account.coder.QqLoginTask;
import com.baidu.platformsdk.account.coder.SmsCodeLoginTask;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.utils.AppUtils;

import java.util.Hashtable;

/**
 * Static entry points for the account flows. Each command is sent through an ActionRunner (the
 * protocol handshake first when needed), which is returned so the caller can cancel; the callback
 * comes on the main thread. A login's data is the LoginUser on 0, and for some statuses a
 * LoginContext; 95 means the account is forbidden.
 */
public class AccountActions
{
    /**
     * Uid prefer type used until the game's own is read: every kind of account (Baidu, Bridetra,
     * 91 and auth) takes part.
     */
    public static final int UID_PREFER_TYPE_DEFAULT = 0;

    /**
     * Not instantiable; all members are static.
     */
    private AccountActions()
    {
    }

    /**
     * Account status: 0 while a user is logged in, 1 when nobody is.
     */
    public static int getStatus(Context context)
    {
        return BDPlatformPassportContext.getInstance().isLogined() ? 0 : 1;
    }

    /**
     * Logs a saved account in with its auto-login token: a Baidu account (type 0) through its
     * passport session, the other types through the token's sign.
     */
    public static Cancelable autoLogin(Context context, String userName, AutoLoginToken token,
            ICallback<Object> callback)
    {
        if (token.getAccountType() == 0)
        {
            return run(context, AccountAutoLoginTask.create(context), callback);
        }
        return run(context, GuestAutoLoginTask.create(context, userName, token), callback);
    }

    public static Cancelable guestAutoLogin(Context context, String userName, AutoLoginToken token,
            ICallback<Object> callback)
    {
        return run(context, GuestAutoLoginTask.create(context, userName, token), callback);
    }

    /**
     * Logs in with the access token the cloud-game host gave; -1001: the host's sign-in failed.
     */
    public static Cancelable cloudGameLogin(Context context, String accessToken, ICallback<Object> callback)
    {
        return run(context, PlatformLoginTask.createCloudGame(context, accessToken), callback);
    }

    public static void runAction(Context context, BaseAction action)
    {
        new ActionRunner(context, action).start();
    }

    /**
     * Logs in the Baidu account of a passport session.
     */
    public static Cancelable loginByBduss(Context context, String userName, String bduss,
            ICallback<Object> callback)
    {
        return run(context, PlatformLoginTask.createWithBduss(context, userName, bduss), callback);
    }

    /**
     * The guest account saved on this device logs in again; without one a new guest is made.
     */
    public static Cancelable loginAsGuest(Context context, ICallback<Object> callback)
    {
        BDPlatformPassport passport = BDPlatformPassportContext.getInstance().getGuestAutoLoginPassport(context);
        if (passport != null)
        {
            return guestAutoLogin(context, passport.getAccountName(), passport.getAutoLoginToken(), callback);
        }
        return run(context, PlatformLoginTask.createGuest(context), callback);
    }

    /**
     * @param openid the QQ openid the sign-in plugin gave
     * @param token  the QQ token that goes with it
     */
    public static Cancelable loginByQq(Context context, String openid, String token, ICallback<Object> callback)
    {
        return run(context, QqLoginTask.newInstance(context, openid, token), callback);
    }

    public static Cancelable loginByWeixin(Context context, String authCode, ICallback<Object> callback)
    {
        return run(context, PlatformLoginTask.createWeixin(context, authCode), callback);
    }

    /**
     * @param json the KK app's answer, as its auth client gave it
     */
    public static Cancelable loginByKk(Context context, String json, ICallback<Object> callback)
    {
        return run(context, PlatformLoginTask.createKk(context, json), callback);
    }

    /**
     * Logs a Bridetra phone in with the SMS code sent to it.
     */
    public static Cancelable loginBySmsCode(Context context, String phone, String code, ICallback<Object> callback)
    {
        return run(context, SmsCodeLoginTask.create(context, phone, code), callback);
    }

    /**
     * Sends an SMS verify code to the phone; smsType says what it is for ("2" a phone login).
     * 113: a code was sent a moment ago.
     */
    public static Cancelable requestPhoneVerifyCode(Context context, String phone, String smsType,
            ICallback<Void> callback)
    {
        return run(context, PhoneVerifyCodeCoder.create(context, phone, smsType), callback);
    }

    /**
     * Notes in the local log an account that was seen at login but cannot log in yet.
     */
    public static void recordAccount(Context context, int type, String userName)
    {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("actionname", "record_account");
        properties.put("type", String.valueOf(type));
        properties.put("name", userName);
        BiRecorder.record("sdkvdetail", properties);
    }

    /**
     * Account type of the last login: 0 Baidu, 1 Bridetra, 2 91, 4 auth; 0 before any login.
     */
    public static int getLastLoginType(Context context)
    {
        return AppUtils.getLoginUidType(context);
    }

    private static <T> Cancelable run(Context context, ProtocolCoder<T> coder, ICallback<T> callback)
    {
        ActionRunner runner = new ActionRunner(context, new ActionRequest<T>(context, coder, UICallback.wrap(callback)));
        runner.start();
        return runner;
    }
}
