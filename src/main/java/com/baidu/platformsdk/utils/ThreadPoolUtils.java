package com.baidu.platformsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors for background work.
 */
public class ThreadPoolUtils
{
    /** One worker thread that runs tasks in the order they were submitted. */
    public static ExecutorService newSingleThreadPool()
    {
        // Each call makes a new executor with its own thread; the caller shuts it down.
        return Executors.newSingleThreadExecutor();
    }
}
