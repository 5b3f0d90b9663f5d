package com.baidu.platformsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts named UI actions on the device (one counter per action in a private SharedPreferences
 * file) and appends them to the SDK log. Nothing is sent anywhere.
 */
public class ActionStatistics
{
    private static final String PREFS_NAME = "bdp_action_statistics";

    private final Context context;

    private ActionStatistics(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /** Holds no state of its own, so each call may hand out a fresh recorder. */
    public static ActionStatistics getInstance(Context context)
    {
        return new ActionStatistics(context);
    }

    public void onAction(String action)
    {
        // The lock is on the class because each call gets a fresh instance. The read and the
        // increment must not interleave across threads.
        synchronized (ActionStatistics.class)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes to disk in the background but updates memory at once, so the next count
            // already sees this one.
            prefs.edit().putInt(action, prefs.getInt(action, 0) + 1).apply();
        }
        LogUtils.logToFile("ActionStatistics", action);
    }
}
