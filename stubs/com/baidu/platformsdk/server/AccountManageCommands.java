/*
 * Part of the stand-in server (see StandInServer): the account-management commands of
 * account/coder (guest upgrade with a Baidu account, links of other accounts to Baidu accounts,
 * e-mail and phone verify codes, phone binding), answered from the accounts in memory (Accounts).
 * Codes "sent" to a phone or an e-mail address are kept in Accounts (getSentCode); which e-mail an
 * account has is set with setEmail (the server has no registration of e-mails).
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AccountManageCommands
{
    public static final int GUEST_UPGRADE = 0x0060;
    public static final int BIND_LEGACY_ACCOUNT = 0x0061;
    public static final int LINK_SEND_CODE = 0x0062;
    public static final int LINK_ACCOUNT = 0x0063;
    public static final int BIND_PHONE_SEND_CODE = 0x0064;
    public static final int BIND_PHONE = 0x0065;
    public static final int EMAIL_SEND_CODE = 0x0066;
    public static final int EMAIL_CHECK_CODE = 0x0067;
    public static final int BOUND_PHONE_SEND_CODE = 0x0068;
    public static final int BOUND_PHONE_CHECK_CODE = 0x0069;
    public static final int GUEST_UPGRADE_BY_ACCOUNT = 0x006A;

    /** The Bridetra account is another account than the guest. */
    public static final int STATUS_BRIDETRA_ACCOUNT_CONFLICT = 80011;
    /** The Baidu account is already the account of another player. */
    public static final int STATUS_BAIDU_ACCOUNT_CONFLICT = 80012;
    public static final int STATUS_NOT_GUEST = 10020;
    public static final int STATUS_CHECK_REQUIRED = 10021;
    public static final int STATUS_NO_EMAIL = 10022;
    public static final int STATUS_NO_PHONE = 10023;

    private static final String PHONE = "1\\d{10}";
    private static final String EMAIL = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+";

    private final Accounts accounts;
    private final Map<String, String> boundPhones = new HashMap<String, String>();
    /** Per account, the e-mail or old-phone code it passed, until a phone is bound with it. */
    private final Map<String, String> checkedCodes = new HashMap<String, String>();

    private AccountManageCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
    }

    /**
     * Adds the commands to the server and returns their state.
     */
    public static AccountManageCommands install(StandInServer server)
    {
        AccountManageCommands commands = new AccountManageCommands(server);
        for (int id = GUEST_UPGRADE; id <= GUEST_UPGRADE_BY_ACCOUNT; id++)
        {
            server.register(id, commands::handle);
        }
        return commands;
    }

    /**
     * The account's e-mail address, to which the e-mail verify codes go.
     */
    public synchronized void setEmail(String accountId, String email)
    {
        accounts.find(accountId).email = email;
    }

    private synchronized Reply handle(Request request) throws JSONException
    {
        if (request.commandId == LINK_SEND_CODE || request.commandId == LINK_ACCOUNT)
        {
            Account account = accounts.findByAccessToken(request.get("LinkToken"));
            if (account == null)
            {
                return AccountCommands.tokenInvalid();
            }
            return request.commandId == LINK_SEND_CODE ? linkSendCode(request) : link(request);
        }
        Account account = accounts.findByAccessToken(request.get("AccessToken"));
        if (account == null)
        {
            return AccountCommands.tokenInvalid();
        }
        switch (request.commandId)
        {
            case GUEST_UPGRADE:
                return guestUpgrade(request, account);
            case GUEST_UPGRADE_BY_ACCOUNT:
                return guestUpgradeByAccount(request, account);
            case BIND_LEGACY_ACCOUNT:
                return bindLegacy(request, account);
            case BIND_PHONE_SEND_CODE:
                return bindPhoneSendCode(request, account);
            case BIND_PHONE:
                return bindPhone(request, account);
            case EMAIL_SEND_CODE:
                return emailSendCode(account);
            case EMAIL_CHECK_CODE:
                return check(account, account.email, request.get("code"));
            case BOUND_PHONE_SEND_CODE:
                return boundPhoneSendCode(account);
            default:
                return check(account, phoneOf(account), request.get("code"));
        }
    }

    /**
     * The guest keeps its id and becomes a full member bound to the Baidu account of the BDUSS.
     */
    private Reply guestUpgrade(Request request, Account account) throws JSONException
    {
        String bduss = request.get("BDUSS");
        if (bduss.length() == 0)
        {
            return Reply.missing("BDUSS");
        }
        if (!account.guest)
        {
            return Reply.fail(STATUS_NOT_GUEST, "该账号已是正式账号");
        }
        Account other = accounts.findByBduss(bduss);
        if (other != null && other != account)
        {
            return conflict();
        }
        synchronized (accounts)
        {
            account.bduss = bduss;
            account.guest = false;
            if (request.get("UserName").length() > 0)
            {
                account.name = request.get("UserName");
            }
        }
        return accounts.login(account);
    }

    /**
     * Register "1": the guest takes a new Bridetra name and password. "0": the name is an existing
     * Bridetra account, which is another account than the guest (80011 once its password is right).
     */
    private Reply guestUpgradeByAccount(Request request, Account account) throws JSONException
    {
        String name = request.get("UserName");
        String password = request.get("Password");
        if (name.length() == 0)
        {
            return Reply.missing("UserName");
        }
        if (password.length() == 0)
        {
            return Reply.missing("Password");
        }
        if (!account.guest)
        {
            return Reply.fail(STATUS_NOT_GUEST, "该账号已是正式账号");
        }
        Account other = accounts.findByName(1, name);
        if (!"1".equals(request.get("Register")))
        {
            if (other == null || !password.equals(other.password))
            {
                return Reply.fail(StandInServer.STATUS_PASSWORD_WRONG, "账号或密码错误");
            }
            return Reply.fail(STATUS_BRIDETRA_ACCOUNT_CONFLICT, "该多酷账号已存在，是否登录该账号？");
        }
        if (other != null || accounts.findByName(account.type, name) != null)
        {
            return Reply.fail(BridetraAccountCommands.STATUS_NAME_EXIST, "该用户名已被注册");
        }
        synchronized (accounts)
        {
            account.name = name;
            account.password = password;
            account.guest = false;
        }
        return accounts.login(account);
    }

    /**
     * A 91 or Bridetra account that had to upgrade is bound to the Baidu account of the BDUSS.
     */
    private Reply bindLegacy(Request request, Account account) throws JSONException
    {
        String bduss = request.get("BDUSS");
        if (bduss.length() == 0)
        {
            return Reply.missing("BDUSS");
        }
        Account other = accounts.findByBduss(bduss);
        if (other != null && other != account)
        {
            return conflict();
        }
        synchronized (accounts)
        {
            account.bduss = bduss;
            account.upgradeRequired = false;
        }
        return Reply.ok(tip("升级成功", "账号已绑定百度账号，请用百度账号登录"));
    }

    private Reply linkSendCode(Request request)
    {
        String to = request.get("Account");
        if (!to.matches(PHONE) && !to.matches(EMAIL))
        {
            return Reply.fail(LoginCommands.STATUS_PHONE_INVALID, "请输入手机号或邮箱");
        }
        accounts.newSmsCode(to);
        return Reply.ok(null);
    }

    private Reply link(Request request) throws JSONException
    {
        String to = request.get("Account");
        if (request.get("Password").length() == 0)
        {
            return Reply.missing("Password");
        }
        if (!accounts.useSmsCode(to, request.get("Code")))
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "验证码错误");
        }
        return Reply.ok(tip("关联成功", "已关联百度账号" + to + "，以后请用百度账号登录"));
    }

    /**
     * A first phone needs no check; changing a bound phone needs the e-mail or old-phone code
     * checked before. The phone must not be another account's.
     */
    private Reply bindPhoneSendCode(Request request, Account account)
    {
        String phone = request.get("mobileNo");
        Reply refused = refusePhone(request, account, phone);
        if (refused != null)
        {
            return refused;
        }
        accounts.newSmsCode(phone);
        return Reply.ok(null);
    }

    private Reply bindPhone(Request request, Account account)
    {
        String phone = request.get("mobileNo");
        Reply refused = refusePhone(request, account, phone);
        if (refused != null)
        {
            return refused;
        }
        String oldPhone = phoneOf(account);
        String oldPhoneNo = request.get("OldPhoneNo");
        if (oldPhoneNo.length() > 0 && !oldPhoneNo.equals(mask(oldPhone)) && !oldPhoneNo.equals(oldPhone))
        {
            return Reply.fail(STATUS_CHECK_REQUIRED, "原手机号不符");
        }
        if (!accounts.useSmsCode(phone, request.get("code")))
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "验证码错误");
        }
        checkedCodes.remove(account.id);
        boundPhones.put(account.id, phone);
        synchronized (accounts)
        {
            if (account.type == 1 && account.name != null && account.name.equals(oldPhone))
            {
                account.name = phone;
            }
            account.hasPhoneNum = true;
        }
        return Reply.ok(null);
    }

    private Reply refusePhone(Request request, Account account, String phone)
    {
        if (!phone.matches(PHONE))
        {
            return Reply.fail(LoginCommands.STATUS_PHONE_INVALID, "手机号格式不正确");
        }
        String checked = request.get("EmailCode").length() > 0 ? request.get("EmailCode") : request.get("OldPhoneCode");
        if (checked.length() > 0 ? !checked.equals(checkedCodes.get(account.id)) : phoneOf(account) != null)
        {
            return Reply.fail(STATUS_CHECK_REQUIRED, "请先验证原手机号或邮箱");
        }
        Account other = accounts.findByName(1, phone);
        for (Map.Entry<String, String> bound : boundPhones.entrySet())
        {
            if (bound.getValue().equals(phone))
            {
                other = accounts.find(bound.getKey());
            }
        }
        if (other != null && other != account)
        {
            return Reply.fail(LoginCommands.STATUS_PHONE_EXIST, "该手机号已绑定其他账号");
        }
        return null;
    }

    private Reply emailSendCode(Account account) throws JSONException
    {
        String email = account.email;
        if (email == null)
        {
            return Reply.fail(STATUS_NO_EMAIL, "账号未绑定邮箱");
        }
        accounts.newSmsCode(email);
        JSONObject json = new JSONObject();
        json.put("Email", email);
        return Reply.ok(json);
    }

    private Reply boundPhoneSendCode(Account account) throws JSONException
    {
        String phone = phoneOf(account);
        if (phone == null)
        {
            return Reply.fail(STATUS_NO_PHONE, "账号未绑定手机");
        }
        accounts.newSmsCode(phone);
        JSONObject json = new JSONObject();
        json.put("PhoneNo", mask(phone));
        return Reply.ok(json);
    }

    /**
     * The code sent to the account's e-mail or bound phone; passing it allows a phone change.
     */
    private Reply check(Account account, String to, String code)
    {
        if (to == null || !accounts.useSmsCode(to, code))
        {
            return Reply.fail(StandInServer.STATUS_VERIFY_CODE_WRONG, "验证码错误");
        }
        checkedCodes.put(account.id, code);
        return Reply.ok(null);
    }

    private String phoneOf(Account account)
    {
        String phone = boundPhones.get(account.id);
        if (phone == null && account.hasPhoneNum && account.name != null && account.name.matches(PHONE))
        {
            phone = account.name;
        }
        return phone;
    }

    private static String mask(String phone)
    {
        return phone == null ? null : phone.substring(0, 3) + "****" + phone.substring(7);
    }

    static JSONObject tip(String title, String body) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("AlertMessageTitle", title);
        json.put("AlertMessageBody", body);
        return json;
    }

    private static Reply conflict()
    {
        return Reply.fail(STATUS_BAIDU_ACCOUNT_CONFLICT, "该百度账号已关联其他游戏账号，是否登录该账号？");
    }
}
