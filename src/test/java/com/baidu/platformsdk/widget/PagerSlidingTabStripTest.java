/*
 * Builds a two-page ViewPager, attaches a PagerSlidingTabStrip, and checks four things. The strip
 * has one text tab per page title, and clicking a tab moves the pager. The listener set on the
 * pager before the strip took it still gets the change, and the selected tab uses the indicator
 * colour.
 */
package com.baidu.platformsdk.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagerSlidingTabStripTest
{
    @Test
    public void tabsFollowTitlesAndKeepThePagersListener()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Two pages whose titles come from getPageTitle; the strip reads them to build its tabs.
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return position == 0 ? "百度" : "多酷";
            }
        });
        final List<Integer> selected = new ArrayList<Integer>();
        // Set before setViewPager, so the strip must keep forwarding page changes to it.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                selected.add(position);
            }
        });
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(activity, null);
        strip.setViewPager(pager);
        strip.setIndicatorColor(0xFF287BF3);

        // One TextView child per page, in page order.
        assertEquals(2, strip.getChildCount());
        assertEquals("多酷", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Exactly one selection reaches the earlier listener, so the strip neither drops nor
        // repeats it.
        assertEquals("[1]", selected.toString());
        // The indicator colour was set after setViewPager, yet the selected tab's text takes it.
        assertEquals(0xFF287BF3, ((TextView) strip.getChildAt(1)).getCurrentTextColor());
    }
}
