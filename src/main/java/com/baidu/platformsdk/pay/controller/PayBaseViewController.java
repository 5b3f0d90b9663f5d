package com.baidu.platformsdk.pay.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The screen of a pay page for one orientation. Its frame (getLandscapeLayoutId /
 * getPortraitLayoutId) holds a title, an account area that takes the tips layout and an input
 * area that takes the content layout; subclasses bind their views in the hooks, called in this
 * order: bindAccountViews, bindInputViews, initCardManageViews, updateDividerVisibility,
 * bindListeners, onPostCreate.
 */
public abstract class PayBaseViewController extends OrientationViewController
{
    /**
     * Taps on a limited button are ignored for 500 ms.
     */
    private static final long CLICK_LIMIT_MILLIS = 500;

    protected View mRootView;
    private int tipsLayoutId;
    private int contentLayoutId;
    private TextView titleView;

    public PayBaseViewController(ViewControllerManager manager, PayBaseController payController)
    {
        super(manager);
    }

    public void setTipsLayoutId(int tipsLayoutId)
    {
        this.tipsLayoutId = tipsLayoutId;
    }

    public void setContentLayoutId(int contentLayoutId)
    {
        this.contentLayoutId = contentLayoutId;
    }

    /**
     * The frames of the two orientations: the pay body by default.
     */
    protected int getLandscapeLayoutId()
    {
        return ResourceHelper.getLayoutId(context, "bdp_paycenter_pay_body_landscape");
    }

    protected int getPortraitLayoutId()
    {
        return ResourceHelper.getLayoutId(context, "bdp_paycenter_pay_body");
    }

    protected abstract void bindAccountViews(ViewGroup parent, LinearLayout accountLayout);

    protected abstract void bindInputViews(ViewGroup parent);

    protected abstract void bindListeners();

    protected abstract void onPostCreate();

    /**
     * Binds the card-manage area (bdp_paycenter_layout_card_manage) when hasCardManage; the area
     * is hidden otherwise.
     */
    protected void initCardManageViews(ViewGroup parent)
    {
    }

    protected boolean hasCardManage()
    {
        return false;
    }

    /**
     * True once the screen's views are built.
     */
    protected boolean isViewReady()
    {
        return mRootView != null;
    }

    /**
     * Shows or hides the divider below the account area; nothing by default.
     */
    protected void updateDividerVisibility(ViewGroup parent)
    {
    }

    /**
     * The divider shows in portrait, where the account area sits above the input area.
     */
    protected boolean shouldShowDivider()
    {
        return !isLandscape();
    }

    protected boolean shouldShowTitle()
    {
        return false;
    }

    protected void setTitle(String title)
    {
        // titleView is set only in onCreateView, so calling this before the view is built throws
        // NullPointerException.
        titleView.setText(title);
    }

    /**
     * Keeps a button from being tapped again for a moment.
     */
    protected void doMoreClickLimit(final View view)
    {
        // The view is disabled at once and enabled again by a task posted to its own queue; taps
        // in between do nothing.
        view.setEnabled(false);
        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.setEnabled(true);
            }
        }, CLICK_LIMIT_MILLIS);
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The frame is chosen once, when the view is built; the view is never rebuilt, so the
        // controller keeps one screen per orientation.
        ViewGroup root = (ViewGroup) inflater.inflate(isLandscape() ? getLandscapeLayoutId() : getPortraitLayoutId(),
                null);
        // Every frame needs a bdp_paycenter_tv_title view, or the next line throws
        // NullPointerException.
        titleView = (TextView) root.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_title"));
        titleView.setVisibility(shouldShowTitle() ? View.VISIBLE : View.GONE);
        LinearLayout accountLayout = (LinearLayout) root.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_account"));
        // An id of 0 means none was set and the area stays empty. Set both ids before the view is
        // built; later changes have no effect.
        if (tipsLayoutId != 0)
        {
            inflater.inflate(tipsLayoutId, accountLayout, true);
        }
        LinearLayout contentLayout = (LinearLayout) root.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_layout_content"));
        if (contentLayoutId != 0)
        {
            inflater.inflate(contentLayoutId, contentLayout, true);
        }
        // Set before the hooks run, so isViewReady is already true inside them.
        mRootView = root;
        bindAccountViews(root, accountLayout);
        bindInputViews(contentLayout);
        // The card-manage area is optional in a frame; it is hidden only when it exists.
        View cardManage = root.findViewById(ResourceHelper.getId(context, "bdp_paycenter_layout_card_manage"));
        if (hasCardManage())
        {
            // Gets the root, not the content layout.
            initCardManageViews(root);
        }
        else if (cardManage != null)
        {
            cardManage.setVisibility(View.GONE);
        }
        updateDividerVisibility(root);
        bindListeners();
        onPostCreate();
        return root;
    }

    /**
     * The screen's view, built on first need.
     */
    View getRootView(Activity activity)
    {
        // onCreateView sets mRootView itself, so the view is built once; its result is also handed
        // to onInitView.
        if (mRootView == null)
        {
            onInitView(activity, onCreateView(activity));
        }
        return mRootView;
    }

    void enterOrientation()
    {
        onEnterNewScreenOrientation();
    }

    void exitOrientation()
    {
        onExitOldScreenOrientation();
    }

    void partOperation(int operation, boolean shown)
    {
        if (shown)
        {
            onPartOperation(operation);
        }
        else
        {
            onPartOperationUnCurrShowViewCtrl(operation);
        }
    }
}
