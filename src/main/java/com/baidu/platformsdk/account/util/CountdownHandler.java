package com.baidu.platformsdk.account.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Counts seconds on the main looper for a screen it holds weakly: onStart when started, then
 * onProcess once a second with the seconds counted so far, and onStop when stopped. The
 * subclass decides when to stop.
 */
public abstract class CountdownHandler<T>
{
    private static final long TICK_MILLIS = 1000;

    protected WeakReference<T> wInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startCount;
    private int count;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            T target = wInstance.get();
            if (!running || target == null)
            {
                running = false;
                return;
            }
            count++;
            onProcess(target, count);
            if (running)
            {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public CountdownHandler(T target)
    {
        wInstance = new WeakReference<T>(target);
    }

    /**
     * The count the next start begins from (0 by default).
     */
    public void setStartCount(int startCount)
    {
        this.startCount = startCount;
    }

    public void start()
    {
        T target = wInstance.get();
        if (target == null)
        {
            return;
        }
        handler.removeCallbacks(tick);
        count = startCount;
        running = true;
        onStart(target);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
        running = false;
        T target = wInstance.get();
        if (target != null)
        {
            onStop(target);
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    protected abstract void onStart(T target);

    protected abstract void onProcess(T target, int count);

    protected abstract void onStop(T target);
}
