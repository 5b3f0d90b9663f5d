package com.baidu.platformsdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.platformsdk.utils.LogUtils;

/**
 * Counts funnel events on the device (one counter per event and result in a private
 * SharedPreferences file) and appends them to the SDK log. Nothing is sent anywhere.
 */
public class TagRecorder
{
    private static final String PREFS_NAME = "bdp_tag_records";

    public static void onTag(Context context, TagBuilder tag)
    {
        if (context == null || tag == null)
        {
            return;
        }
        String key = tag.result == null ? String.valueOf(tag.id) : tag.id + (tag.result ? "_1" : "_0");
        synchronized (TagRecorder.class)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        }
        LogUtils.log2("TagRecorder", key);
    }
}
