package com.baidu.platformsdk.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An action that ActionRunner starts after the pre-action (the protocol handshake). Every step is
 * handed to the main looper in the order ActionRunner gives them, since actions touch the UI.
 */
public abstract class BaseAction implements Cancelable
{
    /**
     * One main-looper handler is shared by all actions. Its posts run in the order they were
     * posted, which keeps ActionRunner's order of steps.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Context context;

    public BaseAction(Context context)
    {
        this.context = context;
    }

    /**
     * The action itself, run after the pre-action succeeded or was not needed.
     */
    protected abstract void execute(Context context);

    @Override
    public void cancel()
    {
    }

    protected void onPreActionSkip(Context context)
    {
    }

    protected void onPreActionSuccess(Context context)
    {
    }

    protected abstract void onPreActionFail(Context context, int code, String desc);

    /**
     * Every callback is posted, never called directly, so it runs on the main thread even when the
     * pre-action ended on another thread.
     */
    void dispatchPreActionFail(final int code, final String desc)
    {
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                onPreActionFail(context, code, desc);
            }
        });
    }

    void dispatchPreActionSuccess()
    {
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                onPreActionSuccess(context);
            }
        });
    }

    void dispatchSkipPreAction()
    {
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                onPreActionSkip(context);
            }
        });
    }

    /**
     * execute is posted too, so it runs after any pre-action callback posted before it.
     */
    void dispatchPostAction()
    {
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                execute(context);
            }
        });
    }
}
