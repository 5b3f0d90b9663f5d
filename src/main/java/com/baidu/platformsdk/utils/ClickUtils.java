package com.baidu.platformsdk.utils;

import android.os.SystemClock;

/**
 * Ignores a second click that comes too soon after the last one.
 */
public class ClickUtils
{
    private static final long MIN_INTERVAL = 500;

    /**
     * Starts one interval back, so the very first click is accepted: elapsedRealtime is never
     * negative.
     */
    private static long lastClickTime = -MIN_INTERVAL;

    /** False when called again within 500 ms of the last accepted click. */
    public static synchronized boolean canClick()
    {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL)
        {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
