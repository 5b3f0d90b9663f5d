/*
 * Reads the current orientation, pixel size and density from the context's resources, and the SIM
 * operator code from the telephony service.
 */
package com.baidu.platformsdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Screen size, orientation and density.
 */
public class ScreenUtils
{
    /** 1 = portrait, 0 = landscape. */
    public static int getOrientation(Context context)
    {
        // Only landscape maps to 0, so portrait and an undefined orientation both give 1.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
    }

    public static int dp2px(Context context, float dp)
    {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.0 and then 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The pixel width follows the current orientation, so width and height swap when the
        // screen rotates.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** The SIM operator, or "" when there is no SIM. */
    public static String getTelephonyInfo(Context context)
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getSimState() != TelephonyManager.SIM_STATE_READY)
        {
            return "";
        }
        String operator = manager.getSimOperator();
        return operator == null ? "" : operator;
    }
}
