package com.baidu.platformsdk.account.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.baidu.platformsdk.resource.ResourceHelper;

import java.lang.ref.WeakReference;

/**
 * Counts seconds on the main looper for a screen it holds weakly: onStart when started, then
 * onProcess once a second with the seconds counted so far, and onStop when stopped. The
 * subclass decides when to stop.
 */
public abstract class CountdownHandler<T>
{
    private static final long TICK_MILLIS = 1000;

    /**
     * Held weakly so a pending tick does not keep the screen alive. Once the screen is collected,
     * ticking ends without onStop.
     */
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
            // With the target gone, ticking ends silently and onStop is not called.
            T target = wInstance.get();
            if (!running || target == null)
            {
                running = false;
                return;
            }
            count++;
            onProcess(target, count);
            // onProcess may call stop(), which clears running; checking it here keeps a stopped
            // counter from posting another tick.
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
     * Locks a get-code button for 60 seconds with the seconds left on it, until its screen's
     * activity finishes; then the button offers a new code.
     */
    public static CountdownHandler<Button> forCodeButton(Button button)
    {
        return new CountdownHandler<Button>(button)
        {
            @Override
            protected void onStart(Button button)
            {
                button.setEnabled(false);
                // Shows the full 60 at once, before the first tick a second later.
                onProcess(button, 0);
            }

            @Override
            protected void onProcess(Button button, int count)
            {
                // count is the number of seconds elapsed, and the label shows 60 - count, so count
                // 15 shows 45. The cast requires the button's context to be an Activity.
                if (count >= 60 || ((Activity) button.getContext()).isFinishing())
                {
                    stop();
                }
                else
                {
                    button.setText(button.getContext().getString(ResourceHelper.getStringId(button.getContext(),
                            "bdp_account_phonereg_verifycode_getting"), 60 - count));
                }
            }

            @Override
            protected void onStop(Button button)
            {
                button.setText(ResourceHelper.getStringId(button.getContext(), "bdp_account_phonereg_verifycode_reget"));
                button.setEnabled(true);
            }
        };
    }

    /**
     * The count the next start begins from (0 by default).
     */
    public void setStartCount(int startCount)
    {
        // For example, 20 makes the first tick count 21, so the code button shows 39.
        this.startCount = startCount;
    }

    public void start()
    {
        T target = wInstance.get();
        if (target == null)
        {
            return;
        }
        // Dropping a pending tick first means a second start() does not tick twice a second.
        handler.removeCallbacks(tick);
        count = startCount;
        running = true;
        onStart(target);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    public void stop()
    {
        // onStop runs on every call, even when the counter was not running.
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
