/*
 * Part of the stand-in server (see StandInServer): the accounts, their tokens and the SMS verify
 * codes, kept in memory.
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.StandInServer.Reply;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Accounts
{
    public static class Account
    {
        /** Account id, unique over all kinds. */
        public final String id;
        /** 0 Baidu, 1 Bridetra (phone), 2 91, 4 auth (QQ ...); a guest upgraded by phone becomes 1. */
        public int type;
        /** Phone number, openid or other login name. */
        public String name;
        public String bduss;
        public String password;
        public boolean guest;
        public boolean hasPhoneNum;
        /** The protection e-mail, where e-mail verify codes go; null when none. */
        public String email;
        /** The server asks this account to upgrade before it may log in again. */
        public boolean upgradeRequired;
        /** The account may not log in: its logins answer 95. */
        public boolean forbidden;
        public String loginSign;
        public String accessToken;

        Account(String id, int type)
        {
            this.id = id;
            this.type = type;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    /** The last code sent to each phone or e-mail address: the inbox the tests read. */
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private int nextId = 100001;

    public synchronized Account create(int type, String name, boolean guest)
    {
        Account account = new Account(String.valueOf(nextId++), type);
        account.name = name;
        account.guest = guest;
        account.loginSign = newSecret();
        accounts.add(account);
        return account;
    }

    public synchronized Account find(String id)
    {
        for (Account account : accounts)
        {
            if (account.id.equals(id))
            {
                return account;
            }
        }
        return null;
    }

    public synchronized Account findByName(int type, String name)
    {
        for (Account account : accounts)
        {
            if (account.type == type && name.equals(account.name))
            {
                return account;
            }
        }
        return null;
    }

    /**
     * The account of that type and name, made on its first login.
     */
    public synchronized Account findOrCreate(int type, String name)
    {
        Account account = findByName(type, name);
        return account != null ? account : create(type, name, false);
    }

    public synchronized Account findByBduss(String bduss)
    {
        for (Account account : accounts)
        {
            if (bduss.equals(account.bduss))
            {
                return account;
            }
        }
        return null;
    }

    /**
     * The Baidu account of the passport session's BDUSS, made on its first login.
     */
    public synchronized Account findOrCreateBaidu(String bduss)
    {
        Account account = findByBduss(bduss);
        if (account == null)
        {
            account = create(0, null, false);
            account.bduss = bduss;
        }
        return account;
    }

    /**
     * The account the access token was given to, null for an unknown or empty token.
     */
    public synchronized Account findByAccessToken(String accessToken)
    {
        for (Account account : accounts)
        {
            if (account.accessToken != null && account.accessToken.equals(accessToken))
            {
                return account;
            }
        }
        return null;
    }

    /**
     * A new access token (the old one stops working) and a new auto-login sign.
     */
    public synchronized void signIn(Account account)
    {
        account.accessToken = newSecret();
        account.loginSign = newSecret();
    }

    public synchronized void signOut(Account account)
    {
        account.accessToken = null;
    }

    /**
     * Sends (here: makes) a six-digit verify code to the phone or e-mail address.
     */
    public synchronized String newSmsCode(String phone)
    {
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        sentCodes.put(phone, code);
        return code;
    }

    /**
     * The last code sent to the phone or e-mail address, null when none was.
     */
    public synchronized String getSentCode(String to)
    {
        return sentCodes.get(to);
    }

    /**
     * True once when the code is the one last made for the phone.
     */
    public synchronized boolean useSmsCode(String phone, String code)
    {
        if (code.length() > 0 && code.equals(smsCodes.get(phone)))
        {
            smsCodes.remove(phone);
            return true;
        }
        return false;
    }

    /**
     * Signs the account in and answers the login; a forbidden account gets 95.
     */
    public synchronized Reply login(Account account) throws JSONException
    {
        if (account.forbidden)
        {
            return LoginCommands.forbidden();
        }
        signIn(account);
        return Reply.ok(loginReply(account));
    }

    /**
     * What a successful login answers.
     */
    public synchronized JSONObject loginReply(Account account) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("AccountID", account.id);
        json.put("AccountType", account.type);
        json.put("AutoLoginSign", account.loginSign);
        json.put("AccessToken", account.accessToken);
        json.put("DisplayName", account.name);
        json.put("IsGuest", account.guest ? "1" : "0");
        json.put("HasPhoneNum", account.hasPhoneNum ? "1" : "0");
        json.put("HasProtectEmail", account.email != null ? "1" : "0");
        if (account.type != 0)
        {
            // an account that is not a Baidu account may be linked to one with this token
            json.put("LinkToken", account.accessToken);
        }
        return json;
    }

    private String newSecret()
    {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }
}
