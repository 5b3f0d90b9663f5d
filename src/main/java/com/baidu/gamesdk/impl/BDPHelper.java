package com.baidu.gamesdk.impl;

import android.content.Context;

import com.baidu.platformsdk.utils.ActionStatistics;

/**
 * Analytics of the game SDK: actions are counted on the device only.
 */
public class BDPHelper
{
    /**
     * Passes the action name through to ActionStatistics unchanged.
     */
    public static void mtaRecord(Context context, String action)
    {
        ActionStatistics.getInstance(context).onAction(action);
    }
}
