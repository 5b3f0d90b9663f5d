package com.baidu.platformsdk.analytics;

import com.baidu.platformsdk.utils.LogUtils;

import java.util.Map;

/**
 * Appends an event and its properties to the SDK log on the device. Nothing is sent anywhere.
 */
public class BiRecorder
{
    public static void record(String event, Map<String, String> properties)
    {
        // A null event or null properties are logged as the text "null".
        LogUtils.logToFile("BiRecorder", event + " " + properties);
    }
}
