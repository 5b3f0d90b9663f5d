/*
 * Reports whether the shared external storage is mounted and ready for use, and gives the absolute
 * path of its root directory.
 */
package com.baidu.platformsdk.utils;

import android.os.Environment;

/**
 * The shared external storage.
 */
public class ExternalStorageUtils
{
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStoragePath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
