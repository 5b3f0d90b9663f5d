/*
 * Part of the stand-in server (see StandInServer): the login commands that have no task in
 * account/coder's first files (guest, WeChat, KK and cloud-game login, and the SMS verify
 * code), answered from the accounts in memory (Accounts), where the SMS "sent" to a phone is kept;
 * an account can be forbidden (status 95).
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LoginCommands
{
    public static final int GUEST_LOGIN = 0x0050;
    public static final int WEIXIN_LOGIN = 0x0052;
    public static final int KK_LOGIN = 0x0053;
    public static final int CLOUD_GAME_LOGIN = 0x0054;
    public static final int PHONE_VERIFY_CODE = 0x0055;

    public static final int STATUS_FORBIDDEN = 95;
    public static final int STATUS_CODE_ALREADY_SENT = 113;
    public static final int STATUS_CLOUD_AUTH_FAILED = -1001;
    public static final int STATUS_PHONE_INVALID = 10006;
    public static final int STATUS_PHONE_EXIST = 10007;

    /** A phone gets a new code only this long after the last one. */
    private static final long RESEND_MILLIS = 60 * 1000;

    private final Accounts accounts;
    private final Map<String, Long> sentAt = new HashMap<String, Long>();

    private LoginCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
    }

    /**
     * Adds the commands to the server and returns their state.
     */
    public static LoginCommands install(StandInServer server)
    {
        LoginCommands commands = new LoginCommands(server);
        server.register(GUEST_LOGIN, request -> commands.guestLogin());
        server.register(WEIXIN_LOGIN, request -> commands.authLogin(OAuthProviders.WEIXIN, request.get("AuthCode")));
        server.register(KK_LOGIN, commands::kkLogin);
        server.register(CLOUD_GAME_LOGIN, commands::cloudGameLogin);
        server.register(PHONE_VERIFY_CODE, commands::phoneVerifyCode);
        return commands;
    }

    /**
     * From now on the account's logins answer 95, here and in the other command files.
     */
    public void forbid(String accountId)
    {
        synchronized (accounts)
        {
            accounts.find(accountId).forbidden = true;
        }
    }

    private Reply guestLogin() throws JSONException
    {
        Account account = accounts.create(0, null, true);
        synchronized (accounts)
        {
            account.name = "游客" + account.id;
        }
        return accounts.login(account);
    }

    private Reply kkLogin(Request request) throws JSONException
    {
        String json = request.get("AuthJson");
        if (json.length() == 0)
        {
            return Reply.missing("AuthJson");
        }
        String code;
        try
        {
            code = new JSONObject(json).optString("code", "");
        }
        catch (JSONException e)
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "授权数据无效");
        }
        return authLogin(OAuthProviders.KK, code);
    }

    /**
     * Exchanges the provider's one-time code for the user's openid; the account is an auth account
     * (type 4) named by it.
     */
    private Reply authLogin(String provider, String code) throws JSONException
    {
        if (code.length() == 0)
        {
            return Reply.missing("AuthCode");
        }
        String openid = OAuthProviders.redeem(provider, code);
        if (openid == null)
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "授权已失效，请重新授权");
        }
        return accounts.login(accounts.findOrCreate(4, openid));
    }

    /**
     * The cloud host hands over an access token the server gave earlier.
     */
    private Reply cloudGameLogin(Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return Reply.fail(STATUS_CLOUD_AUTH_FAILED, "云游戏授权失败");
        }
        return accounts.login(account);
    }

    /**
     * Sends a six-digit code to the phone. Kinds "1" and "3" register, so the phone must be new.
     * Within a minute of the last code the phone gets 113 and no new one.
     */
    private synchronized Reply phoneVerifyCode(Request request)
    {
        String phone = request.get("mobileNo");
        if (phone.length() == 0)
        {
            return Reply.missing("mobileNo");
        }
        if (!phone.matches("1\\d{10}"))
        {
            return Reply.fail(STATUS_PHONE_INVALID, "手机号格式不正确");
        }
        String type = request.get("SmsType");
        if (("1".equals(type) || "3".equals(type)) && accounts.findByName(1, phone) != null)
        {
            return Reply.fail(STATUS_PHONE_EXIST, "该手机号已注册");
        }
        Long last = sentAt.get(phone);
        long now = System.currentTimeMillis();
        if (last != null && now - last < RESEND_MILLIS)
        {
            return Reply.fail(STATUS_CODE_ALREADY_SENT, "验证码已发送，请稍后再试");
        }
        accounts.newSmsCode(phone);
        sentAt.put(phone, now);
        return Reply.ok(null);
    }

    static Reply forbidden()
    {
        return Reply.fail(STATUS_FORBIDDEN, "该账号已被封禁，请联系客服");
    }
}
