/*
 * Runs a tabbed login screen in which a ViewPager shows the views of two login controllers, a tab
 * strip is bound to it, and a close button finishes the activity. onCreateView finds the widgets.
 * onInitView then builds both controllers and both adapters, and picks one adapter by
 * AppUtils.isOpen91Enabled. onResume picks the starting page only when the screen is freshly
 * shown. refreshAdapter re-checks the same flag later, so the tab count can switch between one and
 * two without rebuilding the controllers.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.platformsdk.account.controller.LoginBaiduNewController;
import com.baidu.platformsdk.account.controller.Login91AccountController;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.AppUtils;
import com.baidu.platformsdk.widget.PagerSlidingTabStrip;

public class Login91ViewController extends ViewController {
    private Login91AccountController login91Controller;
    private LoginBaiduNewController baiduLoginController;

    /**
     * Built once in onInitView: the first adapter has both tabs and the second has only the first
     * tab. Swapping between them is how the second tab is shown or hidden.
     */
    private PagerAdapter adapterOpen91, adapterNotOpen91;
    private ViewPager vpView;
    private PagerSlidingTabStrip pstsTitle;
    private ImageView imgClose;

    /**
     * Page positions; instantiateItem serves the first controller's view for position 0 and the
     * second controller's view for any other position.
     */
    public static final int INDEX_BAIDU = 0;
    public static final int INDEX_91 = 1;

    /**
     * Key for an int page index that onResume selects in place of the last-login-type default.
     */
    public static final String BUNDLE_KEY_INDEX = "bundle_key_index";

    public Login91ViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        View contentView = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_login_91"), null);

        pstsTitle = (PagerSlidingTabStrip) contentView.findViewById(ResourceHelper.getId(activity, "pstsTitle"));
        imgClose = (ImageView) contentView.findViewById(ResourceHelper.getId(activity, "imgClose"));

        vpView = (ViewPager) contentView.findViewById(ResourceHelper.getId(activity, "vpView"));

        return contentView;
    }

    @Override
    protected void onInitView(Activity activity, View contentView) {
        baiduLoginController = new LoginBaiduNewController(this, false);
        login91Controller = new Login91AccountController(this, true);

        // Both adapters hand out views of the same two controllers, so the controllers and their
        // state survive an adapter swap.
        adapterOpen91 = new MyPagerAdapter(true);
        adapterNotOpen91 = new MyPagerAdapter(false);

        if (AppUtils.isOpen91Enabled(getContext())) {
            vpView.setAdapter(adapterOpen91);
        } else {
            vpView.setAdapter(adapterNotOpen91);
        }
        vpView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Hides the keyboard on every page change, so input opened on one tab does not
                // stay over the other.
                Login91ViewController.this.getViewControllerManager().hideSoftInput();
            }
        });
        // The adapter is already set on vpView at this point, and the strip takes its tabs from
        // it.
        pstsTitle.setViewPager(vpView);
        pstsTitle.setIndicatorColor(Color.rgb(40, 123, 243));

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Login91ViewController.this.finishActivityFromController();
            }
        });
    }



    @Override
    protected void onResume(boolean fromNewController, Bundle param) {
        super.onResume(fromNewController, param);
        // Only on a fresh show; returning to this screen keeps the current page. An index in the
        // bundle wins; otherwise a last login type of 0 opens page 0 and any other value opens
        // page 1. With the one-tab adapter, ViewPager clamps index 1 down to 0.
        if(fromNewController){
            if (param != null && param.containsKey(BUNDLE_KEY_INDEX)) {
                vpView.setCurrentItem(param.getInt(BUNDLE_KEY_INDEX));
            } else {
                if (AccountActions.getLastLoginType(getContext()) == 0) {
                    vpView.setCurrentItem(INDEX_BAIDU);
                } else {
                    vpView.setCurrentItem(INDEX_91);
                }
            }
        }
    }

    /**
     * Pages are never created anew: instantiateItem returns the long-lived controller views and
     * destroyItem does nothing, so the views persist across swipes.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private String[] titles;

        public MyPagerAdapter(boolean show91) {
            // With show91 false there is one title, so getCount is 1 and position 1 is never
            // requested.
            titles = new String[show91? 2: 1];
            titles[0] = getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_account_login_title_baidu"));
            if (show91) {
                titles[1] = getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_account_login_title_91"));
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = null;
            if (position == INDEX_BAIDU) {
                rootView = baiduLoginController.getView();
            } else {
                rootView = login91Controller.getView();
            }
            // A view that still has a parent is removed from vpView first, because
            // ViewGroup.addView throws for a child that already has a parent.
            if (rootView.getParent() != null) {
                vpView.removeView(rootView);
            }
            container.addView(rootView);

            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so a reference comparison
            // is enough.
            return arg0 == arg1;
        }
    }

    public void refreshAdapter() {
        if (AppUtils.isOpen91Enabled(getContext())) {
            vpView.setAdapter(adapterOpen91);
        } else {
            vpView.setAdapter(adapterNotOpen91);
        }
        // The strip rebuilds its tabs from the newly set adapter's count and titles.
        pstsTitle.notifyDataSetChanged();
    }
}
