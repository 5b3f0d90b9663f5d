/*
 * Part of the stand-in server (see StandInServer): the account commands of account/coder's
 * tasks, answered from the accounts in memory (Accounts).
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.CommandHandler;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCommands
{
    /** Number the quick-bind text goes to. */
    private static final String BIND_SMS_NUMBER = "10690000";

    private final Accounts accounts;
    private final String url;

    private AccountCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
        this.url = server.getUrl();
    }

    /**
     * Adds the commands to the server (started, so its URL is known).
     */
    public static void install(StandInServer server)
    {
        final AccountCommands commands = new AccountCommands(server);
        server.register(0x0007, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.thirdPartyLoginConfig(request);
            }
        });
        server.register(0x0009, new CommandHandler()
        {
            @Override
            public Reply handle(Request request)
            {
                return commands.logout(request);
            }
        });
        server.register(0x000C, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.quickBindPhone(request);
            }
        });
        server.register(0x000D, new CommandHandler()
        {
            @Override
            public Reply handle(Request request)
            {
                return commands.changePassword(request);
            }
        });
        server.register(0x003D, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.baiduAutoLogin(request);
            }
        });
        server.register(0x003E, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.guestAutoLogin(request);
            }
        });
        CommandHandler phoneLogin = new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.phoneLogin(request);
            }
        };
        server.register(0x0040, phoneLogin);
        server.register(0x0046, phoneLogin);
        server.register(78, new CommandHandler()
        {
            @Override
            public Reply handle(Request request) throws JSONException
            {
                return commands.qqLogin(request);
            }
        });
    }

    private Reply thirdPartyLoginConfig(Request request) throws JSONException
    {
        String platform = request.get("ThirdPlatformType");
        if (platform.length() == 0)
        {
            return Reply.missing("ThirdPlatformType");
        }
        JSONObject json = new JSONObject();
        json.put("LoginUrl", url + "oauth/" + platform + "/login?version=" + request.get("OAuthVersion"));
        json.put("CallbackUrl", url + "oauth/" + platform + "/callback");
        return Reply.ok(json);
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

    private Reply quickBindPhone(Request request) throws JSONException
    {
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return tokenInvalid();
        }
        JSONObject json = new JSONObject();
        json.put("SMSNumber", BIND_SMS_NUMBER);
        json.put("SMSContent", "BD" + account.id);
        return Reply.ok(json);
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
     * A Baidu account, known by the BDUSS of its passport session.
     */
    private Reply baiduAutoLogin(Request request) throws JSONException
    {
        String bduss = request.get("BDUSS");
        if (bduss.length() == 0)
        {
            return Reply.missing("BDUSS");
        }
        Account account = accounts.findByBduss(bduss);
        if (account == null)
        {
            account = accounts.create(0, null, false);
            account.bduss = bduss;
        }
        if (account.forbidden)
        {
            return LoginCommands.forbidden();
        }
        accounts.signIn(account);
        return Reply.ok(accounts.loginReply(account));
    }

    /**
     * 36005: the sign is not the account's (any more); 36100: the account must upgrade first.
     */
    private Reply guestAutoLogin(Request request) throws JSONException
    {
        Account account = accounts.find(request.get("AccountIDValue"));
        if (account == null
                || !String.valueOf(account.type).equals(request.get("AccountIDType"))
                || !request.get("guestAutoLoginSign").equals(account.loginSign))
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
            account = accounts.findByName(1, phone);
            if (account == null)
            {
                account = accounts.create(1, phone, false);
            }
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
        accounts.signIn(account);
        return Reply.ok(accounts.loginReply(account));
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
        Account account = accounts.findByName(4, openid);
        if (account == null)
        {
            account = accounts.create(4, openid, false);
        }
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
        JSONObject json = new JSONObject();
        json.put("AccessToken", account.accessToken);
        json.put("AlertMessageTitle", "请升级账号");
        json.put("AlertMessageBody", "账号需要绑定手机或百度账号后才能继续使用");
        return new Reply(status, "请升级账号", json);
    }

    private static Reply tokenInvalid()
    {
        return Reply.fail(StandInServer.STATUS_ACCESS_TOKEN_INVALID, "登录已失效，请重新登录");
    }
}
