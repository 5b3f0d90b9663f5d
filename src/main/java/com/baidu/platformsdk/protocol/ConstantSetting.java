package com.baidu.platformsdk.protocol;

import org.json.JSONObject;

/**
 * Login settings the server gives in the handshake ("LoginSetting"). Every value is a string,
 * empty while the server gave none.
 */
public class ConstantSetting
{
    /**
     * One instance for the process. Each successful handshake reloads it.
     */
    private static final ConstantSetting instance = new ConstantSetting();

    private JSONObject settings = new JSONObject();

    private ConstantSetting()
    {
    }

    public static ConstantSetting getInstance()
    {
        return instance;
    }

    /**
     * Package-private, so only the protocol layer can replace the settings.
     */
    synchronized void load(JSONObject settings)
    {
        // A handshake without LoginSetting clears the old settings instead of keeping them. Every
        // getter then returns "".
        this.settings = settings != null ? settings : new JSONObject();
    }

    /**
     * Synchronized with load so that readers on other threads see the latest settings object.
     */
    private synchronized String get(String key)
    {
        // A missing key gives "". A non-string value comes back as its text, for example the
        // number 1 as "1".
        return settings.optString(key, "");
    }

    /** Text shown on the login page. */
    public String getLoginMsg()
    {
        return get("LoginMsg");
    }

    /** "0" the phone page, "1" the third-party page. */
    public String getDefaultLoginPage()
    {
        return get("DefaultLoginPage");
    }

    public String getOtherLoginType()
    {
        return get("OtherLoginType");
    }

    /** 0 Baidu, 1 Bridetra, 3 Baidu phone, 4 Bridetra phone. */
    public String getLoginType()
    {
        return get("LoginType");
    }

    public String getDefaultLoginType()
    {
        return get("DefaultLoginType");
    }

    /** Comma-separated login types, e.g. "0,1,3,4". */
    public String getLoginTypeList()
    {
        return get("LoginTypeList");
    }

    /** 0 Bridetra name, 1 Baidu phone, 2 Bridetra phone. */
    public String getRegisterType()
    {
        return get("RegisterType");
    }

    /** 0 Bridetra phone, 1 Baidu. */
    public String getUpgradeLoginType()
    {
        return get("UpgradeLoginType");
    }

    /** "1" shows the register link on the upgrade page. */
    public String getUpgradeRegisterFlag()
    {
        return get("UpgradeRegisterFlag");
    }

    public String getPluginDownloadUrl()
    {
        return get("PluginDownloadUrl");
    }

    /** Where the login page downloads the 玩刻 app from. */
    public String getWkDownloadUrl()
    {
        return get("WkDownloadUrl");
    }

    /** Version code of the login plugin, digits. */
    public String getPluginVersionCode()
    {
        return get("PluginVersionCode");
    }

    /** "1": accounts that are not Baidu accounts are offered the link to Baidu. */
    public boolean isLoginEnabled()
    {
        // Only the exact text "1" counts as on. Empty, "true" and "01" are all off.
        return "1".equals(get("LoginEnabled"));
    }
}
