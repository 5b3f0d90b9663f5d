package com.baidu.platformsdk.pay.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.ScreenUtils;

/**
 * A pay page: keeps one screen per orientation (PayBaseViewController, built on first need by
 * the two factory methods) and shows the one of the current orientation, swapping them when the
 * screen turns.
 */
public abstract class PayBaseController extends ViewController
{
    /**
     * Holds only the current screen's view. Both screens are kept, so turning back reuses the view
     * already built.
     */
    private FrameLayout container;
    private PayBaseViewController landscapeController;
    private PayBaseViewController portraitController;
    private PayBaseViewController current;

    public PayBaseController(ViewControllerManager manager)
    {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        container = new FrameLayout(activity);
        return container;
    }

    /**
     * Builds the landscape screen; it must be a PayBaseViewController.
     */
    protected abstract OrientationViewController onCreateLandscapeViewController(ViewControllerManager manager);

    /**
     * Builds the portrait screen; it must be a PayBaseViewController.
     */
    protected abstract OrientationViewController onCreatePortraitViewController(ViewControllerManager manager);

    /**
     * Fills the page; pages call it when they are ready to show.
     */
    protected void loadData()
    {
        showData(null);
    }

    /**
     * Shows the screen of the current orientation. The screens read what they show from their
     * page, so data may be null.
     */
    protected void showData(Object data)
    {
        // Uses container, so it may only run after onCreateView.
        PayBaseViewController next;
        // Orientation 0 shows the landscape screen; every other value shows the portrait one.
        if (ScreenUtils.getOrientation(context) == 0)
        {
            if (landscapeController == null)
            {
                // Throws ClassCastException if the factory returns an OrientationViewController
                // that is not a PayBaseViewController.
                landscapeController = (PayBaseViewController) onCreateLandscapeViewController(manager);
            }
            next = landscapeController;
        }
        else
        {
            if (portraitController == null)
            {
                portraitController = (PayBaseViewController) onCreatePortraitViewController(manager);
            }
            next = portraitController;
        }
        // False on the first show and when the same screen is shown again, so the exit and enter
        // hooks run only on a real switch.
        boolean turned = current != null && current != next;
        if (turned)
        {
            // The old screen exits before its view is removed. The new one enters only after its
            // view is attached and it is current.
            current.exitOrientation();
        }
        // The old screen keeps its mRootView, so it can be attached again later without being
        // rebuilt.
        container.removeAllViews();
        container.addView(next.getRootView(getActivity()), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = next;
        if (turned)
        {
            next.enterOrientation();
        }
    }

    @Override
    protected void onScreenOrientationChanged()
    {
        // Before the first show nothing is displayed, so a turn is ignored.
        if (current != null)
        {
            showData(null);
        }
    }

    /**
     * Hands an operation (e.g. a page's own refresh code) to both screens: the one shown gets
     * onPartOperation, the other onPartOperationUnCurrShowViewCtrl.
     */
    protected void onPartOperation(int operation)
    {
        PayBaseViewController[] screens = {landscapeController, portraitController};
        for (PayBaseViewController screen : screens)
        {
            if (screen != null)
            {
                // Screens not built yet are skipped and get no operation.
                screen.partOperation(operation, screen == current);
            }
        }
    }

    /**
     * Drops both screens and builds the one of the current orientation again.
     */
    public void rebuildPage()
    {
        landscapeController = null;
        portraitController = null;
        // current is cleared too, so the rebuilt screen is not taken for a turn and no exit or
        // enter hook runs.
        current = null;
        showData(null);
    }

    public void showLoading()
    {
        loadStatusShow((String) null);
    }

    public void showLoadingText(String text)
    {
        loadStatusShow(text);
    }

    public void hideLoading()
    {
        loadStatusHide();
    }
}
