/*
 * Horizontal row of equal-width text tabs, one per ViewPager page, with an indicator bar drawn
 * along the bottom. setViewPager must be called before notifyDataSetChanged, because
 * notifyDataSetChanged reads the pager's adapter; setViewPager also takes over the pager's page
 * listener. Scroll events update the position and offset that onDraw uses, so the bar slides
 * between tabs. Page selection recolours the tabs: the selected tab takes the indicator colour and
 * the rest a fixed grey.
 */
package com.baidu.platformsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.utils.ScreenUtils;

import java.lang.reflect.Field;

/**
 * One tab per page of a ViewPager, titled by the adapter's getPageTitle, with a line under the
 * current one. A tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends LinearLayout
{
    /**
     * Text colour of the tabs that are not selected, and also the bar's starting colour.
     */
    private static final int TEXT_COLOR = Color.rgb(102, 102, 102);

    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pagerListener;
    /**
     * selectedPosition picks the coloured tab, while currentPosition and currentOffset place the
     * bar during a swipe.
     */
    private int selectedPosition;
    private int currentPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // A LinearLayout skips onDraw by default; this turns drawing on so the indicator bar gets
        // painted.
        setWillNotDraw(false);
        indicatorPaint.setColor(TEXT_COLOR);
        indicatorHeight = ScreenUtils.dp2px(context, 3.0F);
    }

    /**
     * Follows the pager's pages. The pager holds one page listener: the one set before this call
     * still gets every event.
     */
    public void setViewPager(ViewPager pager)
    {
        this.pager = pager;
        // Reads the listener that is already set before replacing it, so PageListener can pass
        // every event on to it.
        pagerListener = readPageListener(pager);
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    private static ViewPager.OnPageChangeListener readPageListener(ViewPager pager)
    {
        try
        {
            // The private field is read by reflection; if it is absent or cannot be read,
            // setViewPager fails with IllegalStateException.
            Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
            field.setAccessible(true);
            return (ViewPager.OnPageChangeListener) field.get(pager);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void setIndicatorColor(int color)
    {
        indicatorPaint.setColor(color);
        updateTabs();
    }

    /** Builds the tabs again from the pager's current adapter. */
    public void notifyDataSetChanged()
    {
        removeAllViews();
        // A pager without an adapter gives an empty strip.
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            // A final copy of the loop index for the click listener, so each tab opens its own
            // page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(16);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip's width equally among all tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
        }
        // The bar and the colours start at the pager's current page, with no offset.
        selectedPosition = pager.getCurrentItem();
        currentPosition = selectedPosition;
        currentOffset = 0;
        updateTabs();
    }

    private void updateTabs()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            ((TextView) getChildAt(i)).setTextColor(i == selectedPosition ? indicatorPaint.getColor() : TEXT_COLOR);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // No bar is drawn when there is no tab at currentPosition, as happens with an empty
        // adapter.
        if (currentPosition >= getChildCount())
        {
            return;
        }
        View tab = getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves toward the next tab by the scroll offset: with tabs spanning 0–100 and 100–200 and
        // an offset of 0.25, the bar spans 25 to 125.
        if (currentOffset > 0 && currentPosition + 1 < getChildCount())
        {
            View next = getChildAt(currentPosition + 1);
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // The bar is indicatorHeight (3 dp) tall and sits flush with the strip's bottom edge.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // This only moves the bar; the tab colours change once a page is selected.
            currentPosition = position;
            currentOffset = positionOffset;
            invalidate();
            if (pagerListener != null)
            {
                pagerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // The offset resets to 0, so the bar snaps onto the selected tab.
            selectedPosition = position;
            currentPosition = position;
            currentOffset = 0;
            updateTabs();
            if (pagerListener != null)
            {
                pagerListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (pagerListener != null)
            {
                pagerListener.onPageScrollStateChanged(state);
            }
        }
    }
}
