package com.baidu.platformsdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.bridetra.platform.DKPlatformInternal;

/**
 * The activity that shows the SDK's screens. Its caller's ICallback gets the result the screens
 * leave (0 = success), or ViewControllerManager.RESULT_CODE_CANCEL when it closes without one.
 */
public class ContainerActivity extends BaseActivity
{
    /** Builds the first screen of a container. */
    public interface ScreenFactory
    {
        ViewController create(ViewControllerManager manager);
    }

    // Objects cannot travel in an Intent: start() leaves them here for the activity it starts.
    private static ScreenFactory pendingFactory;
    /**
     * Holds one pending pair. Call start again only after the container it opened has run
     * onCreate, or the later call overwrites the earlier one.
     */
    private static ICallback<?> pendingCallback;

    private ViewControllerManager manager;
    private ICallback<?> callback;
    private boolean resultDelivered;

    /**
     * Opens a container showing the screen the factory builds.
     *
     * @param extras given to the first screen's onResume, may be null
     */
    public static void start(Context context, ScreenFactory factory, Bundle extras, ICallback<?> callback)
    {
        pendingFactory = factory;
        pendingCallback = callback;
        Intent intent = new Intent(context, ContainerActivity.class);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        DKPlatformInternal.getInstance().getControllerManager().invokeActivity(context, intent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        manager = new ViewControllerManager(this, root);
        ScreenFactory factory = pendingFactory;
        callback = pendingCallback;
        // Cleared so that any later onCreate without a fresh start finds null and closes at once
        // instead of reusing an old screen.
        pendingFactory = null;
        pendingCallback = null;
        if (factory == null)
        {
            finish();
            return;
        }
        // The extras are null when start was given none.
        manager.showNextWithoutStack(factory.create(manager), getIntent().getExtras());
    }

    @Override
    public void onBackPressed()
    {
        manager.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        manager.onScreenOrientationChanged();
    }

    @Override
    public void finish()
    {
        // The result goes out here, or in onDestroy if the activity is destroyed without finish.
        // resultDelivered keeps it to one call.
        deliverResult();
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        deliverResult();
        // Runs after deliverResult so the manager still holds the result when it is read.
        manager.onDestroy();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void deliverResult()
    {
        if (resultDelivered)
        {
            return;
        }
        // Set before the callback runs, so a callback that finishes the activity does not deliver
        // twice.
        resultDelivered = true;
        if (callback != null)
        {
            manager.deliverResult((ICallback<Object>) callback);
        }
    }
}
