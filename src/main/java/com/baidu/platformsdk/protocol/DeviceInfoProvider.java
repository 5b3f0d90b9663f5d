package com.baidu.platformsdk.protocol;

/**
 * Facts about the device the protocol layer reads.
 */
public class DeviceInfoProvider
{
    /**
     * Current wall-clock time in milliseconds.
     */
    public static long getCurrentTime()
    {
        // The user or the network can move this clock, so it is not fit for measuring durations.
        return System.currentTimeMillis();
    }
}
