/*
 * Part of the stand-in server (see StandInServer): the account commands of account/coder's
 * tasks, answered from the accounts in memory (Accounts).
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCommands
{
    private final Accounts accounts;

    private AccountCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
    }

    /**
     * Adds the commands to the server.
     */
    public static void install(StandInServer server)
    {
        AccountCommands commands = new AccountCommands(server);
        server.register(0x0009, commands::logout);
        server.register(0x000D, commands::changePassword);
        server.register(0x003D, commands::baiduLogin);
        server.register(0x0051, commands::baiduLogin);
        server.register(0x003E, commands::guestAutoLogin);
        server.register(0x0040, commands::phoneLogin);
        server.register(0x0046, commands::phoneLogin);
        server.register(78, commands::qqLogin);
    }

    private Reply logout(Request request)
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return tokenInvalid();
        }
        accounts.signOut(account);
        return Reply.ok(null);
    }

    private Reply changePassword(Request request)
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return tokenInvalid();
        }
        String newPassword = request.get("NewPassword");
        if (newPassword.length() == 0)
        {
            return Reply.missing("NewPassword");
        }
        synchronized (accounts)
        {
            if (!request.get("OldPassword").equals(account.password == null ? "" : account.password))
            {
                return Reply.fail(StandInServer.STATUS_PASSWORD_WRONG, "原密码错误");
            }
            account.password = newPassword;
        }
        return Reply.ok(null);
    }

    /**
     * A Baidu account, known by the BDUSS of its passport session; a name given (0x0051) is kept.
     */
    private Reply baiduLogin(Request request) throws JSONException
    {
        String bduss = request.get("BDUSS");
        if (bduss.length() == 0)
        {
            return Reply.missing("BDUSS");
        }
        Account account = accounts.findOrCreateBaidu(bduss);
        String name = request.get("UserName");
        if (name.length() > 0)
        {
            synchronized (accounts)
            {
                account.name = name;
            }
        }
        return accounts.login(account);
    }

    /**
     * 36005: the sign is not the account's (any more); 36100: the account must upgrade first.
     */
    private Reply guestAutoLogin(Request request) throws JSONException
    {
        Account account = accounts.find(request.get("AccountIDValue"));
        if (account == null
                || !String.valueOf(account.type).equals(request.get("AccountIDType"))
                || !request.get("AutoLoginSign").equals(account.loginSign))
        {
            return Reply.fail(36005, "自动登录已失效，请重新登录");
        }
        if (account.forbidden)
        {
            return LoginCommands.forbidden();
        }
        accounts.signIn(account);
        if (account.upgradeRequired)
        {
            return upgradeRequired(36100, account);
        }
        return Reply.ok(accounts.loginReply(account));
    }

    /**
     * Login with a phone and its verify code; with an AccessToken the phone is bound to that
     * (guest) account, which becomes a full member of type 1 (80011: the phone is another account's).
     */
    private Reply phoneLogin(Request request) throws JSONException
    {
        String phone = request.get("mobileNo");
        if (phone.length() == 0)
        {
            return Reply.missing("mobileNo");
        }
        if (!accounts.useSmsCode(phone, request.get("code")))
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "验证码错误");
        }
        Account account;
        String accessToken = request.get("AccessToken");
        if (accessToken.length() > 0)
        {
            account = accounts.findByAccessToken(accessToken);
            if (account == null)
            {
                return tokenInvalid();
            }
            Account owner = accounts.findByName(1, phone);
            if (owner != null && owner != account)
            {
                return Reply.fail(AccountManageCommands.STATUS_BRIDETRA_ACCOUNT_CONFLICT, "该手机号已是其他账号，是否登录该账号？");
            }
        }
        else
        {
            account = accounts.findOrCreate(1, phone);
        }
        if (account.forbidden)
        {
            return LoginCommands.forbidden();
        }
        synchronized (accounts)
        {
            account.type = 1;
            account.name = phone;
            account.guest = false;
            account.hasPhoneNum = true;
        }
        return accounts.login(account);
    }

    private Reply qqLogin(Request request) throws JSONException
    {
        String openid = request.get("openid");
        if (openid.length() == 0)
        {
            return Reply.missing("openid");
        }
        if (request.get("qqToken").length() == 0)
        {
            return Reply.missing("qqToken");
        }
        Account account = accounts.findOrCreate(4, openid);
        if (account.forbidden)
        {
            return LoginCommands.forbidden();
        }
        accounts.signIn(account);
        if (account.upgradeRequired)
        {
            return upgradeRequired(41100, account);
        }
        return Reply.ok(accounts.loginReply(account));
    }

    private Reply upgradeRequired(int status, Account account) throws JSONException
    {
        JSONObject json = AccountManageCommands.tip("请升级账号", "账号需要绑定手机或百度账号后才能继续使用");
        json.put("AccessToken", account.accessToken);
        return new Reply(status, "请升级账号", json);
    }

    static Reply tokenInvalid()
    {
        return Reply.fail(StandInServer.STATUS_ACCESS_TOKEN_INVALID, "登录已失效，请重新登录");
    }
}
