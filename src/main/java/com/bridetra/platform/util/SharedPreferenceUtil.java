package com.bridetra.platform.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The platform pages' settings in one private preferences file (the float message, real-name results).
 */
public class SharedPreferenceUtil {
    static final String PREFS_NAME = "dk_platform_prefs";
    private static final String KEY_AUTHENTICATE_VERSION = "dk_authenticate_version";
    private static final String KEY_AUTHENTICATE_INFO = "dk_authenticate_info_";

    private final SharedPreferences mPrefs;

    private SharedPreferenceUtil(Context context) {
        // MODE_PRIVATE keeps the file readable and writable only by this app.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferenceUtil getInstance(Context context) {
        // Each call makes a new wrapper, but every wrapper reads and writes the same named file.
        return new SharedPreferenceUtil(context);
    }

    /** The stored text, or null. */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    /** The stored number, 0 when absent. */
    public int getInteger(String key) {
        return mPrefs.getInt(key, 0);
    }

    public void removeKey(String key) {
        // apply writes to disk in the background; reads through any wrapper see the removal at
        // once.
        mPrefs.edit().remove(key).apply();
    }

    /** Version of the real-name rules the stored results were made under, "" when unknown. */
    public static String getAuthenticateVersion(Context context) {
        String version = getInstance(context).getString(KEY_AUTHENTICATE_VERSION);
        // A missing version reads as "", so callers can compare it without a null check.
        return version == null ? "" : version;
    }

    /** Keeps the page's real-name result for the account. */
    public static void setAuthenticateInfo(Context context, String identityId, String json) {
        // One entry per account: the key is the prefix followed by identityId.
        getInstance(context).mPrefs.edit().putString(KEY_AUTHENTICATE_INFO + identityId, json).apply();
    }
}
