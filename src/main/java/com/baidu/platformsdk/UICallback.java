/*
 * Wraps an ICallback so its result runs on the main looper. wrap() is the only way to build one,
 * and each onCallback posts a Runnable with the three arguments to one shared main-thread Handler.
 */
package com.baidu.platformsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a callback on to the main looper.
 */
public class UICallback<T> implements ICallback<T>
{
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final ICallback<T> callback;

    private UICallback(ICallback<T> callback)
    {
        this.callback = callback;
    }

    public static <T> UICallback<T> wrap(ICallback<T> callback)
    {
        return new UICallback<T>(callback);
    }

    @Override
    public void onCallback(final int resultCode, final String resultDesc, final T data)
    {
        // A null wrapped callback turns every result into a no-op, so callers may wrap null.
        if (callback == null)
        {
            return;
        }
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(resultCode, resultDesc, data);
            }
        });
    }
}
