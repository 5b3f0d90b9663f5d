/*
 * Part of the stand-in server (see StandInServer): the handshake (1), the session check (2) and
 * the basic config (3). Keeps the sessions it opened, the sign key it gave each app, the login
 * settings and the basic config, in memory.
 */
package com.baidu.platformsdk.server;

import com.baidu.platformsdk.server.StandInServer.Reply;
import com.baidu.platformsdk.server.StandInServer.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SessionCommands
{
    private final Set<String> sessions = new HashSet<String>();
    private final Map<String, String> appSignKeys = new HashMap<String, String>();
    private final JSONObject loginSetting = new JSONObject();
    private final JSONObject basicConfig = new JSONObject();
    private int configVersion = 1;

    private SessionCommands(String url) throws JSONException
    {
        loginSetting.put("DefaultLoginPage", "0");
        loginSetting.put("LoginType", "0");
        loginSetting.put("DefaultLoginType", "0");
        loginSetting.put("LoginTypeList", "0,1,3,4");
        loginSetting.put("OtherLoginType", "");
        loginSetting.put("RegisterType", "1");
        loginSetting.put("UpgradeLoginType", "1");
        loginSetting.put("UpgradeRegisterFlag", "1");
        loginSetting.put("LoginMsg", "");
        loginSetting.put("PluginDownloadUrl", url + "page/plugin.apk");
        loginSetting.put("PluginVersionCode", "1");
        loginSetting.put("LoginEnabled", "1");

        String[] pages = {"GetPassword_PayBaidu", "GetPassword_Pay91", "GetPassword_UserBaidu",
                "GetPassword_UserBridetra", "GetPassword_User91", "BaiduUserCssUrl",
                "BaiduPhoneAssistant_SiteUrl", "BaiduPassportReigster_Url"};
        for (String page : pages)
        {
            basicConfig.put(page, url + "page/" + page);
        }
        basicConfig.put("BaiduServicePhone", "400-000-0000");
        basicConfig.put("Task_IsOpen", "1");
        basicConfig.put("AnnounceTimeInterval", "30");
    }

    /**
     * Adds the three commands to the server (started, so its URL is known) and returns their state.
     */
    public static SessionCommands install(StandInServer server) throws JSONException
    {
        SessionCommands commands = new SessionCommands(server.getUrl());
        server.register(1, commands::handshake);
        server.register(2, commands::checkSession);
        server.register(3, request -> commands.basicConfig());
        return commands;
    }

    /**
     * Changes one basic-config item; the config version goes up.
     */
    public synchronized void setBasicConfig(String key, String value) throws JSONException
    {
        basicConfig.put(key, value);
        configVersion++;
    }

    public synchronized void setLoginSetting(String key, String value) throws JSONException
    {
        loginSetting.put(key, value);
    }

    private synchronized Reply handshake(Request request) throws JSONException
    {
        if (request.appId.length() == 0)
        {
            return Reply.missing("AppID");
        }
        String signKey = appSignKeys.get(request.appId);
        if (signKey == null)
        {
            signKey = UUID.randomUUID().toString().replace("-", "");
            appSignKeys.put(request.appId, signKey);
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);

        JSONObject json = new JSONObject();
        json.put("SessionID", sessionId);
        json.put("ConfigVersion", String.valueOf(configVersion));
        json.put("Tpl", "game");
        json.put("AppID", request.appId);
        json.put("AppSignKey", signKey);
        // the game takes every kind of account
        json.put("AccountPreferType", 0);
        json.put("LoginSetting", new JSONObject(loginSetting.toString()));
        return Reply.ok(json);
    }

    private synchronized Reply checkSession(Request request)
    {
        if (!sessions.contains(request.sessionId))
        {
            return Reply.fail(StandInServer.STATUS_SESSION_INVALID, "会话无效");
        }
        return Reply.ok(null);
    }

    private synchronized Reply basicConfig() throws JSONException
    {
        return Reply.ok(new JSONObject(basicConfig.toString()));
    }
}
