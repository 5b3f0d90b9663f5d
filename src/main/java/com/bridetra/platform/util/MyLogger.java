/*
 * Wraps android.util.Log with a fixed tag; each getLogger call creates a new instance.
 */
package com.bridetra.platform.util;

import android.util.Log;

/**
 * Tagged logcat output of the platform pages.
 */
public class MyLogger {
    private final String mTag;

    private MyLogger(String tag) {
        mTag = tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void e(String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.e(mTag, String.valueOf(msg));
    }

    public void d(String msg) {
        Log.d(mTag, String.valueOf(msg));
    }
}
