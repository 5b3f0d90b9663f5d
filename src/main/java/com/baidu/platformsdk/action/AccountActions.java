package com.baidu.platformsdk.action;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.UICallback;
import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.ModifyPasswordUser;
import com.baidu.platformsdk.account.coder.AccountAutoLoginTask;
import com.baidu.platformsdk.account.coder.AccountLinkCoder;
import com.baidu.platformsdk.account.coder.ChangePasswordTask;
import com.baidu.platformsdk.account.coder.LoginContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.account.coder.MobileCodeLoginTask;
import com.baidu.platformsdk.account.coder.SecurityCoder;
import com.baidu.platformsdk.account.coder.SecurityInfo;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.GuestAutoLoginTask;
import com.baidu.platformsdk.account.coder.PhoneVerifyCodeCoder;
import com.baidu.platformsdk.account.coder.PlatformLoginTask;
import com.baidu.platformsdk.account.coder.QqLoginTask;
import com.baidu.platformsdk.account.coder.SmsCodeLoginTask;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.utils.AppUtils;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;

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
        // 0 and 1 are the only values.
        return BDPlatformPassportContext.getInstance().isLogined() ? 0 : 1;
    }

    /**
     * Logs a saved account in with its auto-login token: a Baidu account (type 0) through its saved
     * BDUSS (or the passport session's), the other types through the token's sign.
     */
    public static Cancelable autoLogin(Context context, String userName, AutoLoginToken token,
            ICallback<Object> callback)
    {
        // Only type 0 takes the Baidu path; every other type, not guests alone, goes through
        // guestAutoLogin.
        if (token.getAccountType() == 0)
        {
            return run(context, AccountAutoLoginTask.create(context, userName, token), callback);
        }
        return guestAutoLogin(context, userName, token, callback);
    }

    /**
     * Logs a saved account in with its token's sign; without a name the saved record's is kept.
     */
    public static Cancelable guestAutoLogin(Context context, String userName, AutoLoginToken token,
            ICallback<Object> callback)
    {
        // Only null is replaced, and an empty name is sent as given. When no saved record matches
        // the token, the name stays null.
        if (userName == null)
        {
            BDPlatformPassport passport = BDPlatformPassportContext.getInstance().getPassport(context, token);
            userName = passport == null ? null : passport.getAccountName();
        }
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
        // Returns nothing, so an action started this way cannot be cancelled through it.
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
        // Reusing the saved guest means repeated guest logins on one device keep the same account.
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
        // Hashtable rejects null values, so a null userName throws NullPointerException here.
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("actionname", "record_account");
        properties.put("type", String.valueOf(type));
        properties.put("name", userName);
        // Recorded under "sdkvdetail" with actionname "record_account", the type and the name.
        BiRecorder.record("sdkvdetail", properties);
    }

    /**
     * Account type of the last login: 0 Baidu, 1 Bridetra, 2 91, 4 auth; 0 before any login.
     */
    public static int getLastLoginType(Context context)
    {
        return AppUtils.getLoginUidType(context);
    }

    /**
     * Logs a Bridetra account in with its name and password.
     */
    public static Cancelable loginByBridetraAccount(Context context, String userName, String password,
            ICallback<Object> callback)
    {
        // false logs in an existing account; registerByUsername passes true to register one.
        return run(context, PlatformLoginTask.createBridetra(context, userName, password, false), callback);
    }

    /**
     * Registers a Bridetra account with a name and a password; the new account is logged in.
     */
    public static Cancelable registerByUsername(Context context, String userName, String password,
            ICallback<Object> callback)
    {
        return run(context, PlatformLoginTask.createBridetra(context, userName, password, true), callback);
    }

    private static <T> Cancelable run(Context context, ProtocolCoder<T> coder, ICallback<T> callback)
    {
        // The runner is already started when it is returned, so cancelling only matters while it
        // is still running.
        ActionRunner runner = new ActionRunner(context, new ActionRequest<T>(context, coder, UICallback.wrap(callback)));
        runner.start();
        return runner;
    }

    /**
     * Sends the command when the token (an access or a link token) is there; false, and nothing
     * sent, without one.
     */
    private static <T> boolean runIfToken(String token, Context context, ProtocolCoder<T> coder, ICallback<T> callback)
    {
        // Null and "" both count as no token. In that case the callback is never called.
        if (TextUtils.isEmpty(token))
        {
            return false;
        }
        run(context, coder, callback);
        return true;
    }

    // ---- Account management: register, guest upgrade, links to Baidu, phone binding, password ----

    /**
     * Registers a Bridetra account for the phone with the SMS code sent to it (kind "1"); the new
     * account is logged in.
     */
    public static Cancelable registerByPhone(Context context, String phone, String code, ICallback<Object> callback)
    {
        return run(context, MobileCodeLoginTask.create(context, phone, code), callback);
    }

    /**
     * The logged-in guest becomes a full member with the phone and its SMS code.
     */
    public static Cancelable upgradeGuestByPhone(Context context, String phone, String code,
            ICallback<Object> callback)
    {
        // This is not guarded by runIfToken: the command is sent with whatever access token is
        // current, null included.
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return run(context, MobileCodeLoginTask.createWithAccessToken(context, phone, code, accessToken), callback);
    }

    /**
     * The logged-in guest becomes a full member bound to the Baidu account of the passport session
     * (named after it when no name is given). 80012: that Baidu account belongs to another account.
     */
    public static Cancelable upgradeGuest(Context context, String userName, String bduss, ICallback<Object> callback)
    {
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        // The name comes from the session only when none is given; bduss is always passed as
        // given.
        if (TextUtils.isEmpty(userName) && session != null)
        {
            userName = session.username;
        }
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return run(context, PlatformLoginTask.createGuestUpgrade(context, accessToken, userName, bduss), callback);
    }

    /**
     * The logged-in guest is to become the existing Bridetra account of the name and password;
     * since that is another account, a right password is answered 80011.
     */
    public static Cancelable upgradeGuestByBridetraAccount(Context context, String userName, String password,
            ICallback<Object> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        // false asks to log in to the existing account, as opposed to upgradeGuestByUsername,
        // which passes true to create one.
        return run(context, PlatformLoginTask.createGuestUpgrade(context, accessToken, userName, password, false),
                callback);
    }

    /**
     * The logged-in guest becomes a full member with a new Bridetra name and password.
     */
    public static Cancelable upgradeGuestByUsername(Context context, String userName, String password,
            ICallback<Object> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return run(context, PlatformLoginTask.createGuestUpgrade(context, accessToken, userName, password, true),
                callback);
    }

    /**
     * Binds the 91 account that was asked to upgrade (its login context) to a Baidu account.
     */
    public static Cancelable bind91Account(Context context, LoginContext loginContext, String bduss,
            ICallback<Object> callback)
    {
        // The access token is the one in loginContext, not the logged-in user's, so loginContext
        // must not be null. 2 matches the 91 type in getLastLoginType.
        return run(context, AccountLinkCoder.createBindLegacy(context, loginContext.getAccessToken(), 2, bduss),
                callback);
    }

    public static Cancelable bindDKAccount(Context context, LoginContext loginContext, String bduss,
            ICallback<Object> callback)
    {
        // Passes type 1 where bind91Account passes 2.
        return run(context, AccountLinkCoder.createBindLegacy(context, loginContext.getAccessToken(), 1, bduss),
                callback);
    }

    /**
     * Sends a code to the phone or e-mail of the Baidu account the account of linkToken is to be
     * linked to; false, and nothing sent, without a link token.
     */
    public static boolean sendVerifyCode(Context context, String account, String linkToken, ICallback<Void> callback)
    {
        return runIfToken(linkToken, context, SecurityCoder.createLinkCode(context, linkToken, account), callback);
    }

    public static boolean bindAccount(Context context, String account, String password, String code,
            String linkToken, ICallback<Object> callback)
    {
        // code is the one sendVerifyCode sent for the same link token.
        return runIfToken(linkToken, context,
                AccountLinkCoder.createLink(context, linkToken, account, password, code), callback);
    }

    /**
     * Sends a code to the phone the logged-in user binds first; false without a logged-in user.
     */
    public static boolean sendPhoneVerifyCode(Context context, String phone, ICallback<Void> callback)
    {
        // The three senders differ only in which earlier proof goes along: none, the e-mail code,
        // or the old phone's code. The unused ones are null.
        return sendBindPhoneCode(context, phone, null, null, callback);
    }

    /**
     * Sends a code to the new phone after the bound e-mail's code was checked.
     */
    public static boolean sendBindPhoneCodeByEmail(Context context, String phone, String emailCode,
            ICallback<Void> callback)
    {
        return sendBindPhoneCode(context, phone, emailCode, null, callback);
    }

    /**
     * Sends a code to the new phone after the old phone's code was checked.
     */
    public static boolean sendBindPhoneCodeByPhone(Context context, String phone, String oldPhoneCode,
            ICallback<Void> callback)
    {
        return sendBindPhoneCode(context, phone, null, oldPhoneCode, callback);
    }

    public static boolean bindPhone(Context context, String phone, String code, ICallback<Void> callback)
    {
        // These overloads mirror the senders above; code is the one sent to the new phone.
        return bindPhone(context, phone, code, null, null, null, callback);
    }

    public static boolean bindPhoneByEmail(Context context, String phone, String code, String emailCode,
            ICallback<Void> callback)
    {
        return bindPhone(context, phone, code, emailCode, null, null, callback);
    }

    public static boolean bindPhoneByPhone(Context context, String phone, String code, String oldPhoneNo,
            String oldPhoneCode, ICallback<Void> callback)
    {
        return bindPhone(context, phone, code, null, oldPhoneNo, oldPhoneCode, callback);
    }

    /**
     * Sends a code to the logged-in user's bound e-mail; the data says where it went.
     */
    public static boolean sendEmailVerifyCode(Context context, ICallback<SecurityInfo> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context, SecurityCoder.createEmailCode(context, accessToken), callback);
    }

    public static boolean verifyEmailCode(Context context, String code, ICallback<Void> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context, SecurityCoder.createEmailCheck(context, accessToken, code), callback);
    }

    /**
     * Sends a code to the logged-in user's bound phone; the data says which (masked).
     */
    public static boolean requestBoundPhoneVerifyCode(Context context, ICallback<SecurityInfo> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context, SecurityCoder.createBoundPhoneCode(context, accessToken), callback);
    }

    public static boolean checkBoundPhoneVerifyCode(Context context, String code, ICallback<Void> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context,
                SecurityCoder.createBoundPhoneCheck(context, accessToken, code), callback);
    }

    /**
     * Changes the logged-in user's password; false without a logged-in user.
     */
    public static boolean changePassword(Context context, String oldPassword, String newPassword,
            ICallback<Void> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context,
                ChangePasswordTask.create(context, accessToken, oldPassword, newPassword), callback);
    }

    /**
     * The logged-in user as the password screens show it, null when nobody is logged in.
     */
    public static ModifyPasswordUser getCurrentUser()
    {
        LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
        // Each call builds a new ModifyPasswordUser from the current login user.
        return loginUser == null ? null : ModifyPasswordUser.newInstance(loginUser);
    }

    private static boolean sendBindPhoneCode(Context context, String phone, String emailCode, String oldPhoneCode,
            ICallback<Void> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context,
                SecurityCoder.createBindPhoneCode(context, accessToken, phone, emailCode, oldPhoneCode), callback);
    }

    /**
     * On success the logged-in user has a phone from now on.
     */
    private static boolean bindPhone(Context context, String phone, String code, String emailCode, String oldPhoneNo,
            String oldPhoneCode, final ICallback<Void> callback)
    {
        String accessToken = BDPlatformPassportContext.getInstance().getAccessToken();
        return runIfToken(accessToken, context, SecurityCoder.createBindPhone(context, accessToken, phone, code,
                emailCode, oldPhoneNo, oldPhoneCode), new ICallback<Void>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Void data)
            {
                // The login user is read when the answer arrives, so the user logged in at that
                // moment is the one updated, and only on 0.
                LoginUser loginUser = BDPlatformPassportContext.getInstance().getLoginUser();
                if (resultCode == 0 && loginUser != null)
                {
                    loginUser.setHasPhoneNum(true);
                }
                // callback is called directly here, so it must not be null.
                callback.onCallback(resultCode, resultDesc, data);
            }
        });
    }
}
