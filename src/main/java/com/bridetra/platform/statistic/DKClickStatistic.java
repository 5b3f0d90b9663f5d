package com.bridetra.platform.statistic;

import com.baidu.platformsdk.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Records the clicks of the platform pages in the SDK's log on the device; nothing is sent anywhere.
 */
public class DKClickStatistic {
    private static final DKClickStatistic instance = new DKClickStatistic();

    public static DKClickStatistic getInstance() {
        return instance;
    }

    public void addNewStatstic(String type, HashMap<String, String> extra) {
        LogUtils.log2("DKClickStatistic", type + " " + new JSONObject(extra));
    }
}
