package com.baidu.platformsdk.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One screen shown by a {@link ViewControllerManager}: its view is created once, then the
 * manager resumes it each time it comes to the front.
 */
public abstract class ViewController
{
    protected ViewControllerManager manager;
    protected Context context;

    /**
     * Set by the manager on first show and kept. A screen shown again from the back stack reuses
     * its view, so onCreateView runs once.
     */
    View view;
    /**
     * Replaced on each showNext or showNextWithoutStack. showPrevious leaves it as it was and
     * hands its bundle only to onResume.
     */
    Bundle bundle;

    public ViewController(ViewControllerManager manager)
    {
        this.manager = manager;
        // The context is the manager's activity, taken once when the screen is built.
        this.context = manager.getActivity();
    }

    protected abstract View onCreateView(Activity activity);

    /** Called once, right after onCreateView. */
    protected void onInitView(Activity activity, View view)
    {
    }

    /**
     * @param firstShow true when shown by showNext/showNextWithoutStack, false when uncovered by
     *            Back or showPrevious
     */
    protected void onResume(boolean firstShow, Bundle bundle)
    {
    }

    /** @return true when this screen handled Back itself */
    public boolean onBackPressed()
    {
        return false;
    }

    /** Called when this screen leaves for good. */
    protected void onDestroy()
    {
    }

    protected void onScreenOrientationChanged()
    {
    }

    public Context getContext()
    {
        return context;
    }

    public Activity getActivity()
    {
        return manager.getActivity();
    }

    public ViewControllerManager getViewControllerManager()
    {
        return manager;
    }

    public void loadStatusShow(int resId)
    {
        // The resource id is resolved against the activity's resources.
        manager.showLoading(context.getString(resId));
    }

    /** @param text null shows the default loading text */
    public void loadStatusShow(String text)
    {
        manager.showLoading(text);
    }

    public void loadStatusHide()
    {
        manager.hideLoading();
    }

    /** Keeps the result for the caller and closes the container. */
    protected void setFinishActivityCallbackResult(int resultCode, String resultDesc, Object extra)
    {
        manager.setFinishActivityCallbackResult(resultCode, resultDesc, extra);
    }

    /** Keeps the result for the caller; the container stays open. */
    protected void setActivityCallbackResult(int resultCode, String resultDesc, Object extra)
    {
        manager.setActivityCallbackResult(resultCode, resultDesc, extra);
    }

    protected void finishActivityFromController()
    {
        // Closes without storing a result. The caller then gets the last kept result, or
        // RESULT_CODE_CANCEL when none was kept.
        manager.finishActivity();
    }

    protected void showNextFromController(ViewController next, Bundle bundle)
    {
        manager.showNext(next, bundle);
    }

    protected void showNextWithoutStackFromController(ViewController next, Bundle bundle)
    {
        manager.showNextWithoutStack(next, bundle);
    }

    public void showPrevious(Bundle bundle)
    {
        // On the bottom screen this closes the container instead.
        manager.showPrevious(bundle);
    }

    protected boolean canGoBack()
    {
        return manager.canGoBack();
    }

    /** The bundle this screen was shown with, or null. */
    protected Bundle getBundle()
    {
        return bundle;
    }
}
