/*
 * Shows short or long toasts by posting each one to a handler on the main looper, so any thread
 * can call it; a resource id is turned into text on the caller's thread.
 */
package com.baidu.platformsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts, shown on the main looper whatever thread asks.
 */
public class ToastUtils
{
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String text)
    {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId)
    {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text)
    {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String text, final int duration)
    {
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the application context of the given context, so the toast is not tied to
                // the calling activity.
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        });
    }
}
