/*
 * Shows Baidu and Bridetra login pages as tabs in a ViewPager under a sliding tab strip, with only
 * the Baidu tab when AppUtils reports Bridetra is not open. onInitView creates both page
 * controllers and both adapters once, then attaches the adapter matching the current open state.
 * On first resume, onResume selects the starting page from the bundle or the last login type.
 * refreshAdapter re-checks the open state and swaps adapters. Pages are the controllers' own
 * views, reused rather than rebuilt.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.platformsdk.account.controller.LoginBaiduNewController;
import com.baidu.platformsdk.account.controller.BridetraLoginController;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.AppUtils;
import com.baidu.platformsdk.widget.PagerSlidingTabStrip;

/**
 * 需要显示多酷标题的登录界面，内部有百度登录和多酷登录界面切换
 */
public class LoginDKViewController extends ViewController {
    /**
     * Bundle key read on first resume; its int value is a page index, INDEX_BAIDU or INDEX_DK.
     */
    public static final String BUNDLE_KEY_INDEX = "bundle_key_index";
    public static final int INDEX_BAIDU = 0;
    public static final int INDEX_DK = 1;

    private PagerSlidingTabStrip pstsTitle;
    private ImageView imgClose;
    private ViewPager vpView;

    private LoginBaiduNewController baiduLoginController;
    private BridetraLoginController dkLoginController;
    private PagerAdapter adapterOpenDK;
    /**
     * Both adapters are built once; refreshAdapter picks between them by whether Bridetra is open,
     * which avoids rebuilding titles.
     */
    private PagerAdapter adapterNotOpenDK;

    public LoginDKViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        View mView = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity,
                        "bdp_view_controller_account_login_dk"),
                null);
        pstsTitle = (PagerSlidingTabStrip) mView.findViewById(ResourceHelper.getId(
                activity, "pstsTitle"));
        imgClose = (ImageView) mView.findViewById(ResourceHelper.getId(activity, "imgClose"));
        vpView = (ViewPager) mView.findViewById(ResourceHelper.getId(activity, "vpView"));

        return mView;
    }

    @Override
    protected void onInitView(Activity activity, View v) {
        // Here only the Bridetra controller is given true as the second constructor argument.
        dkLoginController = new BridetraLoginController(this, true);
        baiduLoginController = new LoginBaiduNewController(this, false);

        adapterOpenDK = new MyPagerAdapter(true);
        adapterNotOpenDK = new MyPagerAdapter(false);

        if (AppUtils.isBridetraOpen(getContext())) {
            vpView.setAdapter(adapterOpenDK);
        } else {
            vpView.setAdapter(adapterNotOpenDK);
        }

        vpView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Hides the keyboard on every page change, so one login form's keyboard does not
                // stay up over the other page.
                getViewControllerManager().hideSoftInput();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Bound after the adapter is set, so the strip reads the tab titles of the chosen adapter.
        pstsTitle.setViewPager(vpView);
        pstsTitle.setIndicatorColor(Color.rgb(40, 123, 243));

        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivityFromController();
            }
        });
    }

    @Override
    protected void onResume(boolean firstResume, Bundle bundle) {
        super.onResume(firstResume, bundle);
        if (firstResume) {

            // An explicit index in the bundle takes priority over the saved login target. With
            // only one page (Bridetra closed), INDEX_DK is clamped by ViewPager to the Baidu page.
            if (bundle != null && bundle.containsKey(BUNDLE_KEY_INDEX)) {
                vpView.setCurrentItem(bundle.getInt(BUNDLE_KEY_INDEX));
            } else {
                // 当前登录方式
                int default_login = AccountActions.getLastLoginType(getContext());
                // Only target 0 selects Baidu; any other value selects the Bridetra page.
                switch (default_login) {
                    case 0:
                        vpView.setCurrentItem(INDEX_BAIDU);
                        break;
                    default:
                        vpView.setCurrentItem(INDEX_DK);
                        break;
                }
            }
        }
    }

    /**
     * Page positions match INDEX_BAIDU and INDEX_DK. Any position other than 0 returns the
     * Bridetra view.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private String[] titles;

        public MyPagerAdapter(boolean hasDk) {
            // Page 0 is always Baidu; the Bridetra page exists only when hasDk, so page positions
            // match INDEX_BAIDU and INDEX_DK.
            titles = new String[hasDk ? 2 : 1];
            titles[0] = getContext().getString(
                    ResourceHelper.getStringId(getContext(),
                            "bdp_account_login_title_baidu"));
            if (hasDk) {
                titles[1] = getContext().getString(
                        ResourceHelper.getStringId(getContext(),
                                "bdp_account_login_title_dk"));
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
        public Object instantiateItem(ViewGroup container,
                                      int position) {
            // Returns the view itself as the page key, which isViewFromObject checks by identity.
            // A view that still has a parent is removed from vpView first. Android refuses to add
            // a child that already has a parent, which happens here because destroyItem never
            // detaches pages.
            final View v;
            if (position == INDEX_BAIDU) {
                v = baiduLoginController.getView();
            } else {
                v = dkLoginController.getView();
            }
            if (v.getParent() != null) {
                vpView.removeView(v);
            }

            container.addView(v);

            return v;
        }

        /**
         * Left empty, so pages stay attached; instantiateItem handles re-adding them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Call after the Bridetra open state may have changed. setAdapter switches between the one-tab
     * and two-tab adapters, and the strip is notified so its tabs follow the new count and titles.
     */
    public void refreshAdapter() {
        if (AppUtils.isBridetraOpen(getContext())) {
            vpView.setAdapter(adapterOpenDK);
        } else {
            vpView.setAdapter(adapterNotOpenDK);
        }
        pstsTitle.notifyDataSetChanged();
    }
}
