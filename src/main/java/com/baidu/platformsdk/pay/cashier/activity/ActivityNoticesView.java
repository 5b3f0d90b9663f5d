/*
 * Fetches announcements through PaymentActions.queryAnnouncements and, in the callback, rebuilds a
 * vertical list with one text line per item. Each refresh replaces every earlier line. The view
 * starts hidden and becomes visible only after a call that succeeds with at least one item.
 */
package com.baidu.platformsdk.pay.cashier.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.coder.ActivityItem;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * The server's current announcements, one line each; a line with a page opens it. Hidden while
 * there are none.
 */
public class ActivityNoticesView extends LinearLayout
{
    public ActivityNoticesView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    /**
     * Loads the announcements again and shows them.
     */
    public void refresh()
    {
        PaymentActions.queryAnnouncements(getContext(), new ICallback<List<ActivityItem>>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, List<ActivityItem> items)
            {
                // The old lines are removed before the result is checked, so a failed or empty
                // refresh also clears what was shown before and hides the view.
                removeAllViews();
                // Only a result code of 0 with a non-empty list counts as success.
                if (resultCode != 0 || items == null || items.isEmpty())
                {
                    setVisibility(GONE);
                    return;
                }
                for (ActivityItem item : items)
                {
                    addView(createLine(item));
                }
                setVisibility(VISIBLE);
            }
        });
    }

    private TextView createLine(final ActivityItem item)
    {
        TextView line = new TextView(getContext());
        line.setText(item.getName());
        line.setTextColor(ResourceHelper.getColor(getContext(), "bdp_paycenter_color_notice"));
        // A line whose item has an empty or null URL gets no click listener, so tapping it does
        // nothing.
        if (!TextUtils.isEmpty(item.getUrl()))
        {
            line.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                    // NEW_TASK lets startActivity work when the view's context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
        }
        return line;
    }
}
