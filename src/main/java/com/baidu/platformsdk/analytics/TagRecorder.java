package com.baidu.platformsdk.analytics;

import android.content.Context;

import com.baidu.platformsdk.utils.ActionStatistics;

/**
 * Counts funnel events on the device with the UI actions' counters (one per event and result).
 * Nothing is sent anywhere.
 */
public class TagRecorder
{
    public static void onTag(Context context, TagBuilder tag)
    {
        if (context == null || tag == null)
        {
            return;
        }
        // The counter key is the id alone, or the id plus _1 for success and _0 for failure: id 12
        // with success counts as "12_1".
        ActionStatistics.getInstance(context).onAction(tag.result == null ? String.valueOf(tag.id)
                : tag.id + (tag.result ? "_1" : "_0"));
    }
}
