package com.baidu.platformsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.platformsdk.protocol.ConstantSetting;

import java.util.Arrays;

/**
 * Small settings the SDK keeps between runs, in one private SharedPreferences file.
 */
public class AppUtils
{
    /**
     * All settings below share this one file; renaming it drops every value already saved.
     */
    private static final String PREFS_NAME = "bdp_app_settings";

    private static final String KEY_LOCAL_PAY_CHANNEL = "local_pay_channel";
    private static final String KEY_PAY_CHANNEL_VERSION = "pay_channel_version";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_CONFIG_VERSION = "config_version";
    private static final String KEY_ANNOUNCE_UPDATE_TIME = "announce_update_time";
    private static final String KEY_LOGIN_UID_TYPE = "login_uid_type";

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setLocalPayChannel(Context context, String channelName)
    {
        // apply() updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        getPrefs(context).edit().putString(KEY_LOCAL_PAY_CHANNEL, channelName).apply();
    }

    public static String getLocalPayChannel(Context context)
    {
        return getPrefs(context).getString(KEY_LOCAL_PAY_CHANNEL, null);
    }

    /** Version of the saved pay channel config, null when none is saved. */
    public static String getVersionString(Context context)
    {
        return getPrefs(context).getString(KEY_PAY_CHANNEL_VERSION, null);
    }

    public static void saveVersionString(Context context, String version)
    {
        getPrefs(context).edit().putString(KEY_PAY_CHANNEL_VERSION, version).apply();
    }

    public static boolean isAutoLoginEnabled(Context context)
    {
        // Auto login is on until set otherwise: true when nothing is saved.
        return getPrefs(context).getBoolean(KEY_AUTO_LOGIN, true);
    }

    public static void setAutoLogin(Context context, boolean autoLogin)
    {
        getPrefs(context).edit().putBoolean(KEY_AUTO_LOGIN, autoLogin).apply();
    }

    /** Version of the saved basic config, null when none is saved. */
    public static String getConfigVersion(Context context)
    {
        return getPrefs(context).getString(KEY_CONFIG_VERSION, null);
    }

    public static void saveConfigVersion(Context context, String version)
    {
        getPrefs(context).edit().putString(KEY_CONFIG_VERSION, version).apply();
    }

    /** Time the announcements were last fetched, 0 when never. */
    public static long getAnnounceUpdateTime(Context context)
    {
        return getPrefs(context).getLong(KEY_ANNOUNCE_UPDATE_TIME, 0);
    }

    public static void saveAnnounceUpdateTime(Context context, long time)
    {
        getPrefs(context).edit().putLong(KEY_ANNOUNCE_UPDATE_TIME, time).apply();
    }

    public static void saveLoginUidType(Context context, int uidType)
    {
        getPrefs(context).edit().putInt(KEY_LOGIN_UID_TYPE, uidType).apply();
    }

    /** Uid type of the last login, 0 when none is saved. */
    public static int getLoginUidType(Context context)
    {
        return getPrefs(context).getInt(KEY_LOGIN_UID_TYPE, 0);
    }

    /** Whether the Bridetra login tab is offered: the server's LoginType list has "2". */
    public static boolean isBridetraOpen(Context context)
    {
        // The context is not read; the answer comes only from the server's LoginType setting.
        return isLoginTypeOpen("2");
    }

    /** Whether the 91 login tab is offered: the server's LoginType list has "3". */
    public static boolean isOpen91Enabled(Context context)
    {
        return isLoginTypeOpen("3");
    }

    private static boolean isLoginTypeOpen(String type)
    {
        String loginTypes = ConstantSetting.getInstance().getLoginType();
        // Spaces are dropped before splitting, so " 2, 3" and "2,3" both list "3"; a null
        // LoginType means no tab. Only whole entries count: "23" matches neither "2" nor "3".
        return loginTypes != null && Arrays.asList(loginTypes.replace(" ", "").split(",")).contains(type);
    }
}
