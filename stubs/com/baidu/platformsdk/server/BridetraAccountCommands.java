/*
 * Part of the stand-in server (see StandInServer): the Bridetra accounts with a name and a
 * password, their login (0x0080) and registration (0x0081), kept with the other accounts in memory.
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;

public class BridetraAccountCommands
{
    public static final int LOGIN = 0x0080;
    public static final int REGISTER = 0x0081;

    public static final int STATUS_NAME_EXIST = 10008;

    private final Accounts accounts;

    private BridetraAccountCommands(StandInServer server)
    {
        this.accounts = server.getAccounts();
    }

    public static BridetraAccountCommands install(StandInServer server)
    {
        BridetraAccountCommands commands = new BridetraAccountCommands(server);
        server.register(LOGIN, commands::login);
        server.register(REGISTER, commands::register);
        return commands;
    }

    private Reply login(Request request) throws JSONException
    {
        String name = request.get("UserName");
        String password = request.get("Password");
        if (name.length() == 0)
        {
            return Reply.missing("UserName");
        }
        Account account = accounts.findByName(1, name);
        synchronized (accounts)
        {
            if (account == null || account.password == null || !account.password.equals(password))
            {
                return Reply.fail(StandInServer.STATUS_PASSWORD_WRONG, "账号或密码错误");
            }
        }
        return accounts.login(account);
    }

    private Reply register(Request request) throws JSONException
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
        Account account;
        synchronized (accounts)
        {
            if (accounts.findByName(1, name) != null)
            {
                return Reply.fail(STATUS_NAME_EXIST, "该用户名已被注册");
            }
            account = accounts.create(1, name, false);
            account.password = password;
        }
        return accounts.login(account);
    }
}
